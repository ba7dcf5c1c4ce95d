// Native mode (connect flags ';binary;native[;z]'): the gateway forwards the RDP host's screen updates as it got them,
// each as the text W.Nset(type, length, z) followed by a binary frame with the update from its updateType on
// (type 1 bitmap, 2 palette; z=1: the frame is a zlib stream of the length bytes). This decodes them the way the
// gateway's Bitmap and RdpUpdates do in tile mode, draws on the canvas in call order (W.after), and acknowledges
// the drawn frames with 'n.n<count>' so that the gateway's flow control goes on.
(function () {
  'use strict';

  var cv = document.getElementById('canvas'), ctx = cv.getContext('2d');
  var expected = [];             // W.Nset headers whose binary frame has not come yet
  var palette = new Int32Array(256);
  var drawn = 0, ackTimer = null;

  // ---- the calls of RemoteCanvasSession.installNativeScript and resize ----
  W.functionSetJW = function (compression) {
    W.state.compression = compression;
    expected = [];
  };
  // the decoder is ready: from now on a re-install or a resize (1 width, 2 height) only calls JWupdateAllDims;
  // drawing clips to the canvas itself, so it acknowledges the frames drawn before at once
  W.setInstancesNative = function () {
    W.state.setInstancesNative = true;
    W.JWupdateAllDims = function (n) { W.after(flush); };
  };
  // a session's start: frames announced before (an older connection's) will not come
  W.setNative = function (on, depth) {
    W.state.setNative = [on, depth];
    expected = [];
  };
  W.Nset = function (type, length, z) { expected.push({ type: type, length: length, z: z }); };

  // w.js hands every binary frame here first; a frame announced by W.Nset is taken, others are tiles
  W.nativeFrame = function (buf) {
    if (!expected.length) return false;
    var h = expected.shift();
    W.after(function () {
      try {
        var data = new Uint8Array(buf);
        update(h.z ? inflate(data, h.length) : data, h.type);
      } catch (e) {
        console.log('native frame not drawn', e);
      }
      acknowledge();
    });
    return true;
  };
  function acknowledge() {
    drawn++;
    if (drawn >= 16) flush();
    else if (!ackTimer) ackTimer = setTimeout(flush, 15);
  }
  function flush() {
    clearTimeout(ackTimer);
    ackTimer = null;
    if (drawn) W.send('n.n' + drawn);
    drawn = 0;
  }

  // ---- updates (RdpUpdates.update / bitmaps / palette) ----
  function update(d, type) {
    var p = 2;
    function u16() { var v = d[p] | d[p + 1] << 8; p += 2; return v; }
    if (type == 2) {
      p += 2;
      var count = Math.min(256, (d[p] | d[p + 1] << 8 | d[p + 2] << 16 | d[p + 3] << 24) >>> 0);
      p += 4;
      palette = new Int32Array(256);
      for (var i = 0; i < count; i++, p += 3) palette[i] = d[p] << 16 | d[p + 1] << 8 | d[p + 2];
      return;
    }
    var n = u16();
    for (var r = 0; r < n; r++) {
      var left = u16(), top = u16(), right = u16(), bottom = u16();
      var w = u16(), h = u16(), bpp = u16(), flags = u16(), length = u16();
      var start = p;
      p += length;
      try {
        var raw;
        if (flags & 1) {
          var header = (flags & 0x400) == 0 ? 8 : 0;
          raw = decompress(d, start + header, start + length, w, h, bpp);
        } else {
          raw = uncompressed(d, start, w, h, bpp);
        }
        draw(rgba(raw, w, h, bpp), left, top, Math.min(right - left + 1, w), Math.min(bottom - top + 1, h));
      } catch (e) {
        console.log('RDP bitmap ' + w + 'x' + h + '@' + bpp + ' not drawn: ' + e.message);
      }
    }
  }
  function draw(image, left, top, w, h) {
    if (w > 0 && h > 0) ctx.putImageData(image, left, top, 0, 0, w, h);
  }

  // ---- bitmaps (Bitmap.java): interleaved RLE at 8, 15, 16, 24 bpp, raw bottom-up bitmaps ----
  function bytesPerPixel(bits) {
    switch (bits) {
      case 8: return 1;
      case 15: case 16: return 2;
      case 24: return 3;
      case 32: return 4;
    }
    throw new Error('unsupported color depth ' + bits);
  }
  function decompress(d, src, end, width, height, bits) {
    var bpp = bytesPerPixel(bits);
    if (bits == 32) throw new Error('interleaved RLE does not support 32 bpp');
    if (end > d.length) throw new Error('source range out of bounds');
    var white = bits == 8 ? 0xFF : bits == 15 ? 0x7FFF : bits == 16 ? 0xFFFF : 0xFFFFFF;
    var raw = new Int32Array(width * height), size = raw.length;
    var dst = 0, fg = white, firstLine = true, insertFg = false;
    function u8(i) {
      if (i >= end) throw new Error('truncated RLE bitmap stream');
      return d[i];
    }
    function pixel(i) {
      var v = 0;
      for (var k = 0; k < bpp; k++) v |= u8(i + k) << (8 * k);
      return v;
    }
    function check(n) {
      if (n > size) throw new Error('RLE bitmap stream overflows ' + size + ' pixels');
    }
    function fgbg(mask, count) {
      for (var bit = 0; bit < count; bit++, dst++) {
        var set = (mask & (1 << bit)) != 0;
        if (firstLine) raw[dst] = set ? fg : 0;
        else raw[dst] = set ? raw[dst - width] ^ fg : raw[dst - width];
      }
    }
    while (src < end) {
      if (firstLine && dst >= width) {
        firstLine = false;
        insertFg = false;
      }
      var hdr = d[src];
      var code = (hdr & 0xC0) != 0xC0 ? hdr >> 5 : (hdr & 0xF0) == 0xF0 ? hdr : hdr >> 4;
      var run, pos = src + 1, a, b;
      switch (code) {
        case 0x0: case 0x1: case 0x3: case 0x4:
          run = hdr & 0x1F;
          if (run == 0) run = u8(pos++) + 32;
          break;
        case 0x2:
          run = hdr & 0x1F;
          run = run == 0 ? u8(pos++) + 1 : run * 8;
          break;
        case 0xC: case 0xE:
          run = hdr & 0x0F;
          if (run == 0) run = u8(pos++) + 16;
          break;
        case 0xD:
          run = hdr & 0x0F;
          run = run == 0 ? u8(pos++) + 1 : run * 8;
          break;
        case 0xF0: case 0xF1: case 0xF2: case 0xF3: case 0xF4: case 0xF6: case 0xF7: case 0xF8:
          run = u8(pos) | u8(pos + 1) << 8;
          pos += 2;
          break;
        case 0xF9: case 0xFA:
          run = 8;
          break;
        case 0xFD: case 0xFE:
          run = 1;
          break;
        default:
          throw new Error('invalid RLE order 0x' + hdr.toString(16));
      }
      src = pos;
      if (code == 0x0 || code == 0xF0) {
        check(dst + run);
        if (insertFg && run > 0) {
          raw[dst] = firstLine ? fg : raw[dst - width] ^ fg;
          dst++;
          run--;
        }
        for (; run > 0; run--, dst++) raw[dst] = firstLine ? 0 : raw[dst - width];
        insertFg = true;
        continue;
      }
      insertFg = false;
      if (code == 0xC || code == 0xF6 || code == 0xD || code == 0xF7) {
        fg = pixel(src);
        src += bpp;
      }
      switch (code) {
        case 0x1: case 0xF1: case 0xC: case 0xF6:
          check(dst + run);
          for (; run > 0; run--, dst++) raw[dst] = firstLine ? fg : raw[dst - width] ^ fg;
          break;
        case 0xE: case 0xF8:
          a = pixel(src);
          b = pixel(src + bpp);
          src += 2 * bpp;
          check(dst + 2 * run);
          for (; run > 0; run--) {
            raw[dst++] = a;
            raw[dst++] = b;
          }
          break;
        case 0x3: case 0xF3:
          a = pixel(src);
          src += bpp;
          check(dst + run);
          for (; run > 0; run--) raw[dst++] = a;
          break;
        case 0x4: case 0xF4:
          check(dst + run);
          for (; run > 0; run--, src += bpp) raw[dst++] = pixel(src);
          break;
        case 0x2: case 0xF2: case 0xD: case 0xF7:
          check(dst + run);
          while (run > 0) {
            var count = Math.min(run, 8);
            fgbg(u8(src++), count);
            run -= count;
          }
          break;
        case 0xF9: case 0xFA:
          check(dst + 8);
          fgbg(code == 0xF9 ? 0x03 : 0x05, 8);
          break;
        default:
          check(dst + 1);
          raw[dst++] = code == 0xFD ? white : 0;
          break;
      }
    }
    return raw;
  }
  function uncompressed(d, offset, width, height, bits) {
    var bpp = bytesPerPixel(bits), n = Math.min(bpp, 3);
    var stride = (width * bpp + 3) & ~3;
    if (offset + stride * height > d.length) throw new Error('bitmap data too short');
    var raw = new Int32Array(width * height);
    for (var y = 0; y < height; y++) {
      var row = offset + y * stride;
      for (var x = 0; x < width; x++) {
        var i = row + x * bpp, v = d[i];
        if (n > 1) v |= d[i + 1] << 8;
        if (n > 2) v |= d[i + 2] << 16;
        raw[y * width + x] = v;
      }
    }
    return raw;
  }
  function expand5(v) {
    v &= 0x1F;
    return v << 3 | v >> 2;
  }
  // bottom-up raw pixels to a top-down ImageData (Bitmap.toRgb)
  function rgba(raw, width, height, bits) {
    var image = ctx.createImageData(width, height);
    var out = new Uint32Array(image.data.buffer);  // little endian: 0xAABBGGRR
    for (var y = 0; y < height; y++) {
      var from = (height - 1 - y) * width, to = y * width;
      for (var x = 0; x < width; x++) {
        var v = raw[from + x], r, g, b;
        if (bits == 8) {
          v = palette[v & 0xFF];
          r = v >> 16 & 0xFF; g = v >> 8 & 0xFF; b = v & 0xFF;
        } else if (bits == 15) {
          r = expand5(v >> 10); g = expand5(v >> 5); b = expand5(v);
        } else if (bits == 16) {
          g = v >> 5 & 0x3F;
          r = expand5(v >> 11); g = g << 2 | g >> 4; b = expand5(v);
        } else {
          r = v >> 16 & 0xFF; g = v >> 8 & 0xFF; b = v & 0xFF;
        }
        out[to + x] = (0xFF000000 | b << 16 | g << 8 | r) >>> 0;
      }
    }
    return image;
  }

  // ---- inflate (RFC 1950 / 1951): a whole zlib stream of a known inflated length ----
  var LBASE = [3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258];
  var LEXTRA = [0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0];
  var DBASE = [1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073,
    4097, 6145, 8193, 12289, 16385, 24577];
  var DEXTRA = [0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13];
  var ORDER = [16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15];
  // a canonical Huffman code: how many codes of each length, and the symbols in code order
  function tree(lengths, from, n) {
    var t = { counts: new Uint16Array(16), symbols: new Uint16Array(n) }, offsets = new Uint16Array(16), i, sum = 0;
    for (i = 0; i < n; i++) t.counts[lengths[from + i]]++;
    t.counts[0] = 0;
    for (i = 0; i < 16; i++) { offsets[i] = sum; sum += t.counts[i]; }
    for (i = 0; i < n; i++) if (lengths[from + i]) t.symbols[offsets[lengths[from + i]]++] = i;
    return t;
  }
  var fixedLengths = new Uint8Array(320), k;
  for (k = 0; k < 288; k++) fixedLengths[k] = k < 144 ? 8 : k < 256 ? 9 : k < 280 ? 7 : 8;
  for (k = 288; k < 320; k++) fixedLengths[k] = 5;
  var FIXED_L = tree(fixedLengths, 0, 288), FIXED_D = tree(fixedLengths, 288, 32);

  function inflate(src, length) {
    if ((src[0] & 15) != 8 || ((src[0] << 8 | src[1]) % 31) != 0) throw new Error('not a zlib stream');
    var out = new Uint8Array(length), o = 0, pos = 2, tag = 0, left = 0;
    function bit() {
      if (!left--) {
        if (pos >= src.length) throw new Error('truncated zlib stream');
        tag = src[pos++];
        left = 7;
      }
      var b = tag & 1;
      tag >>= 1;
      return b;
    }
    function bits(n, base) {
      var v = 0;
      for (var i = 0; i < n; i++) v |= bit() << i;
      return v + base;
    }
    function symbol(t) {
      var sum = 0, cur = 0, len = 0;
      do {
        cur = 2 * cur + bit();
        len++;
        if (len > 15) throw new Error('bad Huffman code');
        sum += t.counts[len];
        cur -= t.counts[len];
      } while (cur >= 0);
      return t.symbols[sum + cur];
    }
    var last;
    do {
      last = bit();
      var type = bits(2, 0), lt, dt;
      if (type == 0) {
        left = 0;
        var n = src[pos] | src[pos + 1] << 8;
        if (pos + 4 + n > src.length || o + n > length) throw new Error('bad stored block');
        out.set(src.subarray(pos + 4, pos + 4 + n), o);
        pos += 4 + n;
        o += n;
        continue;
      }
      if (type == 1) {
        lt = FIXED_L;
        dt = FIXED_D;
      } else if (type == 2) {
        var hlit = bits(5, 257), hdist = bits(5, 1), hclen = bits(4, 4), lengths = new Uint8Array(320), i;
        for (i = 0; i < hclen; i++) lengths[ORDER[i]] = bits(3, 0);
        var codes = tree(lengths, 0, 19);
        lengths = new Uint8Array(320);
        for (i = 0; i < hlit + hdist;) {
          var s = symbol(codes), repeat, value = 0;
          if (s < 16) { lengths[i++] = s; continue; }
          if (s == 16) { value = lengths[i - 1]; repeat = bits(2, 3); }
          else if (s == 17) repeat = bits(3, 3);
          else repeat = bits(7, 11);
          while (repeat--) lengths[i++] = value;
        }
        lt = tree(lengths, 0, hlit);
        dt = tree(lengths, hlit, hdist);
      } else {
        throw new Error('bad block type');
      }
      for (;;) {
        var sym = symbol(lt);
        if (sym == 256) break;
        if (sym < 256) {
          if (o >= length) throw new Error('zlib stream longer than announced');
          out[o++] = sym;
          continue;
        }
        sym -= 257;
        var len = bits(LEXTRA[sym], LBASE[sym]), d = symbol(dt), dist = bits(DEXTRA[d], DBASE[d]);
        if (dist > o || o + len > length) throw new Error('bad zlib back reference');
        for (var j = 0; j < len; j++, o++) out[o] = out[o - dist];
      }
    } while (!last);
    if (o != length) throw new Error('zlib stream of ' + o + ' bytes, ' + length + ' announced');
    return out;
  }
})();
