// Browser side of the gateway: connect form, transport, the W object the server's scripts call,
// tile drawing on a canvas, and keyboard / mouse / paste capture. README, "Page and gateway", lists the messages.
var W = (function () {
  'use strict';

  var $ = function (id) { return document.getElementById(id); };
  var form = $('form'), msg = $('msg'), screen = $('screen'), cv = $('canvas');
  var ctx = cv.getContext('2d');

  var PNG_SIG = new Uint8Array([0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A]);
  var PNG_IEND = new Uint8Array([0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, 0xAE, 0x42, 0x60, 0x82]);

  var W = {
    preloadMenu: {},  // setPreloadMenu: name -> data URL
    state: {},        // bookkeeping values of the calls that need no UI
    cursors: {},      // Kset: slot -> {url, hx, hy, editable}
    cache: {}         // Eset/Jset: 'a<key>' -> Promise<ImageBitmap>
  };
  var conn = null;     // current transport: {send(text), close()}
  var images = [];     // binary tiles waiting for Cset/Eset with image ''
  var drawing = Promise.resolve();  // draws and resizes run in call order on this chain
  var settings = null; // form values taken at Connect

  // ---- messages and the two views ----
  function say(text) {
    text = String(text);
    var lines = msg.textContent ? msg.textContent.split('\n') : [];
    if (lines.indexOf(text) < 0) lines.push(text);
    msg.textContent = lines.join('\n');
  }
  // the session's side channel: 'S' + base64(hash) tells the gateway the page is alive
  var alive = null;
  function ping(kind) {
    return fetch('/socket.io/cli/' + kind + btoa(sessionHash()), { cache: 'no-store' }).catch(function () { });
  }
  function showForm(text) {
    clearInterval(alive);
    releaseKeys();
    screen.hidden = true;
    form.hidden = false;
    $('connect').disabled = false;
    if (text) say(text);
  }
  function showScreen() {
    clearInterval(alive);
    alive = setInterval(function () { ping('S'); listFiles(); }, 4000);
    form.hidden = true;
    screen.hidden = false;
    cv.focus();
  }
  // server scripts call alert(...); show it on the message line instead of blocking the page
  window.alert = say;

  // ---- transports ----
  // Each opener returns {send(text), close()} and reports through the handlers object:
  // text(js), binary(ArrayBuffer), open(), close(). close() reports h.close too (at most once).
  var transports = {
    websocket: function (h) {
      var ws = new WebSocket((location.protocol == 'https:' ? 'wss://' : 'ws://') + location.host + '/socket.io/websocket');
      ws.binaryType = 'arraybuffer';
      ws.onopen = h.open;
      ws.onclose = h.close;
      ws.onmessage = function (e) {
        if (typeof e.data == 'string') h.text(e.data); else h.binary(e.data);
      };
      return {
        send: function (t) { if (ws.readyState == 1) ws.send(t); },
        close: function () { ws.close(); }
      };
    },
    // XHR long polling (text only): GET the session uid, then GET <uid> in a loop (each 200 body is a script),
    // POST <uid> the messages in order. A non-200 answer or a network error ends it.
    polling: function (h) {
      var url = '/socket.io/xhr-polling', abort = new AbortController(), closed = false;
      function end() {
        if (closed) return;
        closed = true;
        abort.abort();
        h.close();
      }
      function get(u) {
        return fetch(u, { cache: 'no-store', signal: abort.signal }).then(function (r) {
          if (r.status != 200) throw new Error('polling: status ' + r.status);
          return r.text();
        });
      }
      function poll() {
        get(url).then(function (js) {
          if (closed) return;
          h.text(js);
          poll();
        }).catch(end);
      }
      var posts = get(url).then(function (uid) {
        if (closed) return;
        url += '/' + uid.trim();
        h.open();
        poll();
      });
      posts.catch(end);
      return {
        // chained: one POST at a time, in order; those sent before the uid is known wait for it
        send: function (t) {
          posts = posts.then(function () {
            if (!closed) return fetch(url, {
              method: 'POST', cache: 'no-store', body: 'data=' + encodeURIComponent(t),
              headers: { 'Content-Type': 'application/x-www-form-urlencoded' }
            });
          }).catch(function () { });
        },
        close: end
      };
    }
  };

  function send(text) { if (conn) conn.send(text); }
  W.send = send;  // native.js acknowledges its frames with it

  function run(js) {
    try { (0, eval)(js); } catch (e) { console.log('script error', e, js.substring(0, 200)); }
  }

  function connect() {
    var size = $('size').value.trim() || (innerWidth + 'x' + innerHeight);
    if (!/^\d+x\d+$/.test(size)) { say('Size must look like 1024x768'); return; }
    settings = {
      target: $('target').value.trim(), user: $('user').value, password: $('password').value,
      size: size, binary: $('binary').checked, transport: $('transport').value, mode: $('mode').value
    };
    msg.textContent = '';
    var old = conn;
    conn = null;  // so that its close is not taken for the new one's
    if (old) old.close();
    images = [];
    W.cache = {};
    $('connect').disabled = true;
    start(settings.transport == 'polling' ? 'polling' : 'websocket');
  }
  // auto: WebSocket, or polling when the WebSocket closes before it ever opened
  function start(kind) {
    var opened = false, c;
    settings.kind = kind;
    c = conn = transports[kind]({
      open: function () { opened = true; },
      text: run,
      binary: function (buf) { if (!(W.nativeFrame && W.nativeFrame(buf))) images.push(buf); },
      close: function () {
        if (conn !== c) return;  // an older connection
        conn = null;
        if (!opened && kind == 'websocket' && settings.transport == 'auto') start('polling');
        else showForm(opened ? 'Disconnected' : 'Connection failed');
      }
    });
  }

  form.addEventListener('submit', function (e) { e.preventDefault(); connect(); });
  $('size').value = innerWidth + 'x' + innerHeight;

  // a reloaded tab connects again with the same hash: the gateway gives it the running desktop back
  function remember(on) {
    try {
      if (on) sessionStorage.setItem('socketjw.session', JSON.stringify(Object.assign({}, settings, { password: '' })));
      else sessionStorage.removeItem('socketjw.session');
    } catch (e) { }
  }
  addEventListener('load', function () {
    var s = null;
    try { s = JSON.parse(sessionStorage.getItem('socketjw.session')); } catch (e) { }
    if (!s) return;
    $('target').value = s.target; $('user').value = s.user; $('size').value = s.size;
    $('binary').checked = s.binary; $('transport').value = s.transport; $('mode').value = s.mode || '';
    connect();
  });

  function sessionHash() {
    var h = null;
    try { h = sessionStorage.getItem('socketjw.hash'); } catch (e) { }
    if (!h) {
      var a = new Uint8Array(16);
      crypto.getRandomValues(a);
      h = Array.prototype.map.call(a, function (b) { return (b + 256).toString(16).substring(1); }).join('');
      try { sessionStorage.setItem('socketjw.hash', h); } catch (e) { }
    }
    return h;
  }

  // ---- connection setup calls ----
  W.allow_rdp = function (b) { W.state.allow_rdp = b; };
  // n: 1 WebSocket, 2 XHR polling (text only: never ';binary'); native mode (';native[;z]') needs binary frames
  W.connectrdp = function (n) {
    var s = settings, vnc = /^(vnc:|#)/i.test(s.target);
    var args = ['-u', s.user || (vnc ? 'vnc' : ''), '-p', s.password,
      '-g', s.size + ((s.binary || s.mode) && n != 2 && s.kind != 'polling' ? ';binary' + (s.mode || '') : ''), '-k', 'en-US', '-M', 'v3.85', '-H', sessionHash(),
      // -W x:<ms> (polling timeout): SessionTask reloads the page ("Cache problem") when it is missing
      '-W', 'x:20000',
      s.target];
    send('a.a' + args.join('\t'));
  };
  W.setVnc = function () { W.state.vnc = true; };
  W.setPreloadMenu = function (name, b64, w, h) { W.preloadMenu[name] = 'data:image/png;base64,' + b64; };
  W.finalLoad = function () { remember(true); showScreen(); };

  // bookkeeping: keep the values, no UI
  ['setNative', 'setFrames', 'setObjects', 'initCursorPos', 'shD', 'numlInp', 'actKeySet', 'evalChDis',
    'recreatecursor', 'Cid', 'setUser', 'tunPort', 'setScanCodes', 'actLangList', 'setInstancesNative', 'aS',
    'PrepareClose', 'uM'].forEach(function (name) {
    W[name] = function () { W.state[name] = Array.prototype.slice.call(arguments); };
  });
  // the gateway's keep-alive tick: answer it, so the session stays ready however short the tick is
  W.dummy = function () { if (!screen.hidden) ping('S'); };
  // remote sound: PCM, fmt = rate * 100 + channels * 10 + bytes per sample (4410022: 44100 Hz, stereo, 16 bit);
  // the pieces play one after the other
  var audio = null, audioEnd = 0;
  W.soundPlay = function (b64, fmt) {
    var f = parseInt(fmt, 10), rate = Math.floor(f / 100), channels = Math.floor(f / 10) % 10, size = f % 10;
    var data = b64bytes(b64), frames = Math.floor(data.length / (channels * size));
    if (!window.AudioContext || !frames || !rate) return;
    if (!audio) audio = new AudioContext();
    if (audio.state == 'suspended') audio.resume();
    var buffer = audio.createBuffer(channels, frames, rate), view = new DataView(data.buffer, data.byteOffset, data.length);
    for (var c = 0; c < channels; c++) {
      var out = buffer.getChannelData(c);
      for (var i = 0; i < frames; i++) {
        var at = (i * channels + c) * size;
        out[i] = size == 2 ? view.getInt16(at, true) / 32768 : (data[at] - 128) / 128;
      }
    }
    var source = audio.createBufferSource();
    source.buffer = buffer;
    source.connect(audio.destination);
    audioEnd = Math.max(audioEnd, audio.currentTime);
    source.start(audioEnd);
    audioEnd += buffer.duration;
  };

  // ---- end of session ----
  W.disconn = function () { remember(false); showForm('Disconnected'); };
  W.conAlert = function () { say('Connection failed'); };
  W.internAlert = say;
  W.resetWinname = function () {
    window.name = '';
    remember(false);
    try { sessionStorage.removeItem('socketjw.hash'); } catch (e) { }
  };
  W.ownClose = function () {
    remember(false);
    var c = conn;
    conn = null;
    if (c) c.close();
    showForm();
  };

  // ---- screen ----
  function after(step) {
    drawing = drawing.then(step).catch(function (e) { console.log('draw error', e); });
  }
  W.after = after;  // native.js draws in the same order
  W.resizeScreen = function (offX, offY, viewW, viewH, z, width, height) {
    after(function () { cv.width = width; cv.height = height; });
  };

  function b64bytes(b64) {
    var s = atob(b64), a = new Uint8Array(s.length);
    for (var i = 0; i < s.length; i++) a[i] = s.charCodeAt(i);
    return a;
  }
  // a tile: its PNG chunks come base64 in the call, or ('') as the next binary frame
  function tile(b64) {
    var chunks = b64 ? b64bytes(b64) : images.shift();
    if (!chunks) return Promise.reject(new Error('no queued image for tile'));
    return createImageBitmap(new Blob([PNG_SIG, chunks, PNG_IEND], { type: 'image/png' }));
  }
  function draw(image, x, y, close) {
    after(function () {
      return image.then(function (img) { ctx.drawImage(img, x, y); if (close) img.close(); });
    });
  }
  W.Cset = function (x, y, w, h, b64, v) { draw(tile(b64), x, y, true); };
  W.Eset = function (x, y, w, h, v, key, b64) {
    var image = tile(b64);
    image.catch(function () { });
    W.cache[key] = image;
    draw(image, x, y, false);
  };
  W.Jset = function (x, y, w, h, key) {
    if (W.cache[key]) draw(W.cache[key], x, y, false);
    else console.log('tile not cached', key);
  };
  W.clearCache = function () { W.cache = {}; };

  // ---- cursor ----
  W.Kset = function (slot, b64, hx, hy) {
    W.cursors[slot] = { url: 'data:image/png;base64,' + b64, hx: +hx || 0, hy: +hy || 0 };
  };
  W.Oset = function (slot, editable) { if (W.cursors[slot]) W.cursors[slot].editable = editable; };
  W.Xset = function (slot) {
    var c = W.cursors[slot];
    cv.style.cursor = (slot == -1 || !c) ? 'default' : 'url("' + c.url + '") ' + c.hx + ' ' + c.hy + ', auto';
  };

  // ---- mouse ----
  function point(e) {
    var r = cv.getBoundingClientRect();
    var x = Math.floor((e.clientX - r.left) * cv.width / (r.width || 1));
    var y = Math.floor((e.clientY - r.top) * cv.height / (r.height || 1));
    return Math.max(0, Math.min(cv.width - 1, x)) + ',' + Math.max(0, Math.min(cv.height - 1, y));
  }
  // MouseEvent.buttons: 1 left, 2 right, 4 middle -> contract: 1 left, 2 middle, 4 right
  function buttons(e) {
    var b = e.buttons;
    return (b & 1) | (b & 4 ? 2 : 0) | (b & 2 ? 4 : 0);
  }
  var lastMove = '';
  function mouse(e) {
    if (screen.hidden) return;
    var m = 'm.m' + point(e) + ',' + buttons(e);
    if (e.type == 'mousedown') { e.preventDefault(); cv.focus(); }
    if (e.type == 'mousemove' && m == lastMove) return;
    lastMove = m;
    send(m);
  }
  cv.addEventListener('mousemove', mouse);
  cv.addEventListener('mousedown', mouse);
  window.addEventListener('mouseup', mouse);  // also when released outside the canvas
  cv.addEventListener('contextmenu', function (e) { e.preventDefault(); });
  cv.addEventListener('wheel', function (e) {
    e.preventDefault();
    if (e.deltaY) send('w.w' + point(e) + ',' + (e.deltaY < 0 ? -1 : 1));
  }, { passive: false });

  // ---- keyboard ----
  var NAMES = {
    ShiftLeft: 'Shift', ShiftRight: 'Shift', ControlLeft: 'Ctrl', ControlRight: 'Right_Ctrl',
    AltLeft: 'Alt', AltRight: 'Right_Alt', Enter: 'Enter', NumpadEnter: 'Enter', Backspace: 'Backspace',
    Tab: 'Tab', Escape: 'Esc', CapsLock: 'Caps_Lock', NumLock: 'Num_Lock',
    ArrowLeft: 'Left', ArrowUp: 'Up', ArrowRight: 'Right', ArrowDown: 'Down', Home: 'Home', End: 'End',
    PageUp: 'Page_Up', PageDown: 'Page_Down', Insert: 'Insert', Delete: 'Delete',
    MetaLeft: 'Left_Windows', MetaRight: 'Right_Windows', ContextMenu: 'Application'
  };
  for (var f = 1; f <= 12; f++) NAMES['F' + f] = 'F' + f;

  var held = {};          // event.code -> name sent with '!.!', released with ':.:'
  var pasteWait = false;  // Ctrl+V held: its key-down waits for the paste event (clipboard first)

  function releaseKeys() {
    for (var code in held) send(':.:' + held[code]);
    held = {};
    pasteWait = false;
  }

  cv.addEventListener('keydown', function (e) {
    var altGr = e.getModifierState && e.getModifierState('AltGraph');
    var name = NAMES[e.code], m = /^(?:Key|Digit)([A-Z0-9])$/.exec(e.code);
    if (e.code == 'Space') {
      send('k.k32');
    } else if (name) {
      held[e.code] = name;
      send('!.!' + name);
    } else if (m && (e.ctrlKey || e.altKey) && !altGr) {
      if (e.code == 'KeyV' && e.ctrlKey && !e.altKey) {
        // let the browser fire 'paste' so the remote clipboard is set before the remote sees Ctrl+V
        if (!held[e.code]) { held[e.code] = 'V'; pasteWait = true; }
        return;
      }
      held[e.code] = m[1];
      send('!.!' + m[1]);
    } else if ([...e.key].length == 1 && !e.metaKey && (altGr || (!e.ctrlKey && !e.altKey))) {
      send('k.k' + e.key.codePointAt(0));
    }
    e.preventDefault();
  });
  cv.addEventListener('keyup', function (e) {
    var name = held[e.code];
    if (name) {
      delete held[e.code];
      if (e.code == 'KeyV' && pasteWait) { pasteWait = false; send('!.!V'); }  // no paste event came
      send(':.:' + name);
    }
    e.preventDefault();
  });
  cv.addEventListener('blur', releaseKeys);
  document.addEventListener('paste', function (e) {
    if (screen.hidden) return;
    e.preventDefault();
    var text = e.clipboardData && e.clipboardData.getData('text/plain');
    if (text) send('c.c' + text);
    if (pasteWait) { pasteWait = false; send('!.!V'); }
  });

  // ---- files: the session's download folder (links, upload) and the offers of new and printed files ----
  var known = null;  // name + time of the files listed last time
  function utf8(b64) { return new TextDecoder().decode(b64bytes(b64)); }
  // 'downloads/<folder>/<path>' -> the gateway's forced-download URL for it
  function fileUrl(path) {
    return '/socket.io/files/' + path.split('/').filter(Boolean).map(encodeURIComponent).join('/') + '.jwnxyz';
  }
  function link(list, text, href, name, open) {
    var li = document.createElement('li'), a = document.createElement('a');
    a.href = href; a.download = name; a.textContent = text;
    li.appendChild(a);
    if (open) {
      var o = document.createElement('a');
      o.href = href; o.target = '_blank'; o.textContent = 'open';
      li.append(' ', o);
    }
    list.appendChild(li);
    return li;
  }
  function offer(text, href, name, open) {
    link($('offers'), text, href, name, open);
    $('files').open = true;
  }
  function listFiles() {
    return fetch('/socket.io/folder/' + btoa(sessionHash()), { cache: 'no-store' }).then(function (r) {
      return r.status == 200 ? r.json() : null;
    }).then(function (list) {
      if (!list) return;
      var ul = $('filelist'), now = {};
      $('folder').textContent = list.folder;
      ul.textContent = '';
      list.files.forEach(function (f) {
        var li = link(ul, f.name, fileUrl('downloads/' + list.folder + '/' + f.name), f.name.split('/').pop());
        li.append(' (' + f.size + ' bytes)');
        now[f.name + ':' + f.time] = 1;
        if (known && !known[f.name + ':' + f.time]) { li.style.fontWeight = 'bold'; $('files').open = true; }
      });
      known = now;
    }).catch(function () { });
  }
  // a file the remote side wrote to its redirected drive: 'downloads/<folder>/<path>' (or '<folder>/<path>')
  W.NewFileRefresh = function (b64) {
    var path = utf8(b64).replace(/^\/*(downloads\/)?/, '');
    offer('New file: ' + path.split('/').filter(Boolean).pop(), fileUrl('downloads/' + path), path.split('/').pop());
    listFiles();
  };
  W.FileDeleteRefresh = listFiles;
  // a print file, delivered whole: offered to save or to open (and print) in a tab
  W.NewPrintFile = function (name64, data64) {
    var name = utf8(name64);
    var blob = new Blob([b64bytes(data64)], { type: /\.pdf$/i.test(name) ? 'application/pdf' : 'application/octet-stream' });
    offer('Print: ' + name, URL.createObjectURL(blob), name, true);
  };
  $('upload').addEventListener('change', function () {
    var input = this, done = Promise.resolve();
    Array.prototype.forEach.call(input.files, function (f) {
      done = done.then(function () {
        $('filemsg').textContent = 'Uploading ' + f.name;
        return fetch('/socket.io/upload/' + btoa(sessionHash()) + '/' + encodeURIComponent(f.name), { method: 'POST', body: f });
      }).then(function (r) {
        $('filemsg').textContent = (r.status == 200 ? 'Uploaded ' : 'Upload failed: ') + f.name;
      }).catch(function () { $('filemsg').textContent = 'Upload failed: ' + f.name; });
    });
    done.then(function () { input.value = ''; listFiles(); });
  });

  return W;
})();
