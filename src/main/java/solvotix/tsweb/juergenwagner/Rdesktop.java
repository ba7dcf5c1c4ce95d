package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.BrowserCommandHandler;
import com.selranex.socketjw.ClientOutput;
import com.selranex.socketjw.ClientSession;

import java.io.IOException;
import java.util.Map;

import solvotix.tsweb.juergenwagner.common.ConnectionSettings;
import solvotix.tsweb.juergenwagner.config.ConnectionParams;

/* The RDP client of one browser session: the desktop is drawn into a RemoteCanvasSession. */
public class Rdesktop implements ClientOutput {

    private final ClientSession session;
    private String downloadPath;
    private String sharedPath;

    public String loadScript = "";
    public Connection connection;
    public SessionState state = new SessionState();
    public ConnectionSettings settings = new ConnectionSettings();

    /* the connect arguments */
    int width = 1024;
    int height = 768;
    boolean binary;
    /* -g WxH;binary;native[;z[level]]: the page decodes the updates itself, deflated with z (level 1-9, default without) */
    boolean nativeMode;
    int compression;
    String user = "";
    String password = "";
    String clientName = "html5";
    String layout = "en-US";
    String host = "";
    int port = 3389;

    private final RdpConnection rdp;
    private volatile RemoteCanvasSession canvas;
    private RdpUpdates updates;
    private volatile boolean running;
    private volatile boolean stopping;
    private boolean licensed;
    private int errorInfo;
    /* the server showed that it logged the user on: a logon info PDU, or its channel services speak */
    private volatile boolean loggedOn;
    private volatile boolean logonFailed;
    private int connects;
    /* how long an auto logon may take before the credentials count as refused */
    long logonTimeout = 20000;

    public Rdesktop(ClientSession session) {
        this.session = session;
        this.state.client = session;
        this.state.rdesktop = this;
        this.state.settings = this.settings;
        this.state.connectionParams = this.settings.params = new ConnectionParams();
        this.state.connectionInfo = new ConnectionInfo();
        this.rdp = new RdpConnection(this.state, new SessionScripts());
        this.connection = this.rdp;
    }

    public void setDownloadPath(String dir) {
        this.downloadPath = dir;
    }

    public void setSharedPath(String dir) {
        this.sharedPath = dir;
    }

    /* rdesktop style arguments, the target host[:port] last; options this client has no use for are skipped */
    void parseArgs(String[] args) throws Exception {
        if (args.length == 0 || args[args.length - 1].length() == 0) {
            throw new Exception("No RDP target given");
        }
        for (int i = 0; i + 1 < args.length - 1; i++) {
            String option = args[i];
            if (!option.startsWith("-")) {
                continue;
            }
            String value = args[++i];
            if (option.equals("-g")) {
                String size = value.indexOf(';') >= 0 ? value.substring(0, value.indexOf(';')) : value;
                binary = value.indexOf(';') >= 0 && value.substring(value.indexOf(';')).contains("binary");
                nativeMode = false;
                compression = 0;
                for (String flag : value.substring(size.length()).split(";")) {
                    if (flag.equals("native")) {
                        nativeMode = true;
                    } else if (flag.matches("z[0-9]?")) {
                        compression = flag.length() == 1 ? -1 : Integer.parseInt(flag.substring(1));
                    }
                }
                try {
                    width = Integer.parseInt(size.substring(0, size.indexOf('x')));
                    height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
                } catch (RuntimeException e) {
                    throw new Exception("Bad desktop size: " + value);
                }
            } else if (option.equals("-u")) {
                user = value.replace("%sep:", " ");
            } else if (option.equals("-p")) {
                password = value;
            } else if (option.equals("-n")) {
                clientName = value;
            } else if (option.equals("-k")) {
                layout = value;
            }
        }
        String target = args[args.length - 1];
        host = target;
        port = 3389;
        int colon = target.lastIndexOf(':');
        if (target.startsWith("[") && target.indexOf(']') > 0) {
            host = target.substring(1, target.indexOf(']'));
            colon = target.indexOf("]:") > 0 ? target.indexOf("]:") + 1 : -1;
        } else if (colon != target.indexOf(':')) {
            colon = -1; /* an IPv6 address without a port */
        } else if (colon > 0) {
            host = target.substring(0, colon);
        }
        if (colon > 0) {
            try {
                port = Integer.parseInt(target.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new Exception("Bad RDP target: " + target);
            }
        }
    }

    public void connect(String[] args) throws Exception {
        parseArgs(args);
        if (!BrowserCommandHandler.keyboardLayouts.containsKey(layout)) {
            new KeyboardLayout(layout);
        }
        if (!BrowserCommandHandler.keyboardLayouts.containsKey(layout) && !layout.equals("en-US")) {
            System.out.println("RDP keyboard layout " + layout + " not found, en-US used");
            layout = "en-US";
            if (!BrowserCommandHandler.keyboardLayouts.containsKey(layout)) {
                new KeyboardLayout(layout);
            }
        }
        System.out.println("RDP connect to " + host + ":" + port + " as \"" + user + "\", " + width + "x" + height);
        running = true;
        stopping = false;
        canvas = null;
        updates = null;
        licensed = false;
        errorInfo = 0;
        loggedOn = logonFailed = false;
        connects++;
        try {
            rdp.openChannels(downloadPath, sharedPath);
            rdp.open(host, port);
            rdp.mcsConnect(width, height, 16, layoutId(layout), clientName);
            rdp.sendClientInfo("", user, password);
            while (running) {
                RdpBuffer pdu = rdp.receive();
                if (pdu == null) {
                    System.out.println("RDP server disconnected (reason " + rdp.ultimatum + ")");
                    break;
                }
                if (rdp.channel == RdpConnection.FASTPATH) {
                    if (updates != null) {
                        updates.fastPath(pdu);
                    }
                } else if (rdp.channel == RdpConnection.IO_CHANNEL) {
                    receiveShare(pdu);
                } else if (rdp.channel > 0) {
                    loggedOn = true; /* virtual channels: served once the session runs */
                    rdp.receiveChannel(pdu);
                }
            }
            if (!stopping && errorInfo != 0 && !isLogoff(errorInfo)) {
                throw new Exception("RDP server ended the session: " + errorText(errorInfo));
            }
            if (!stopping && canvas == null) {
                throw new Exception("RDP server closed the connection before the desktop was shown"
                        + (errorInfo != 0 ? ": " + errorText(errorInfo) : ""));
            }
        } catch (java.io.EOFException e) {
            if (logonFailed) {
                throw logonError();
            }
            if (canvas == null) {
                throw new Exception("RDP server closed the connection during the connection setup", e);
            }
            System.out.println("RDP server closed the connection");
        } catch (Exception e) {
            if (logonFailed) {
                throw logonError();
            }
            if (!stopping) {
                if (e instanceof IOException) {
                    throw new Exception((canvas == null ? "RDP connection failed: " : "RDP connection lost: ") + e.getMessage(), e);
                }
                throw e;
            }
        } finally {
            running = false;
            rdp.close();
            if (canvas != null) {
                canvas.close();
            }
        }
        System.out.println("RDP session ended");
    }

    private Exception logonError() {
        return new Exception("RDP logon of \"" + user + "\" failed: the server did not log the user on within "
                + logonTimeout / 1000 + " s (wrong user name or password?)");
    }

    /*
     * Some servers (xrdp) answer refused credentials only on the screen, with their own login window; so an auto
     * logon that does not lead to a session in time ends the connection.
     */
    private void watchLogon() {
        final int connect = connects;
        Thread watch = new Thread(() -> {
            try {
                Thread.sleep(logonTimeout);
            } catch (InterruptedException e) {
                return;
            }
            if (connect == connects && running && !loggedOn) {
                System.out.println("RDP logon of \"" + user + "\" not done after " + logonTimeout + " ms");
                logonFailed = true;
                rdp.close();
            }
        }, "RDP logon watch");
        watch.setDaemon(true);
        watch.start();
    }

    /* the PDUs of the I/O channel: licensing, then share control PDUs (several may share one packet) */
    private void receiveShare(RdpBuffer r) throws Exception {
        int pduType = r.remaining() >= 4 ? (r.data[r.pos + 2] & 0xff) | (r.data[r.pos + 3] & 0xff) << 8 : 0;
        if (!licensed && pduType != 0x11 && pduType != 0x16 && pduType != 0x17) {
            int flags = r.u16();
            r.u16();
            if ((flags & 0x80) != 0) {
                licence(r);
            }
            return;
        }
        while (r.remaining() >= 6) {
            int start = r.pos;
            int length = r.u16();
            if (length == 0x8000) { /* flow PDU */
                r.pos = Math.min(r.end, start + 8);
                continue;
            }
            int type = r.u16() & 15;
            r.u16();
            RdpBuffer body = new RdpBuffer(r.data, r.pos, Math.min(r.end, start + Math.max(6, length)));
            r.pos = body.end;
            if (type == 1) {
                demandActive(body);
            } else if (type == 6) {
                System.out.println("RDP deactivate all");
                rdp.active = false;
            } else if (type == 7) {
                body.skip(8);
                int pduType2 = body.u8();
                body.skip(3);
                receiveData(pduType2, body);
            }
        }
    }

    /* a licence request is answered with a new licence request; a licence error PDU with STATUS_VALID_CLIENT, or a new licence, ends licensing */
    private void licence(RdpBuffer r) throws Exception {
        int type = r.u8();
        r.skip(3);
        if (type == 0xff) {
            int code = r.u32();
            if (code != 7) {
                throw new Exception("RDP licensing failed (error code " + code + ")");
            }
        } else if (type == 1) {
            rdp.sendLicenceRequest(r, user.length() > 0 ? user : "user", clientName);
            return;
        } else if (type == 2) {
            throw new Exception("RDP server requires a client licence (platform challenge), which this client does not support");
        }
        licensed = true;
    }

    private void demandActive(RdpBuffer r) throws Exception {
        licensed = true;
        rdp.shareId = r.u32();
        int sourceLength = r.u16();
        r.u16();
        r.skip(sourceLength);
        int count = r.u16();
        r.u16();
        int w = width, h = height, depth = 16;
        for (int i = 0; i < count && r.remaining() >= 4; i++) {
            int start = r.pos;
            int type = r.u16();
            int length = r.u16();
            if (type == 2) {
                depth = r.u16();
                r.skip(6);
                w = r.u16();
                h = r.u16();
            } else if (type == 20 && length >= 12) {
                r.u32();
                int chunk = r.u32(); /* virtual channel: VCChunkSize */
                rdp.chunkSize = chunk >= 1600 && chunk <= 16256 ? chunk : 1600;
            }
            r.pos = Math.min(r.end, start + Math.max(4, length));
        }
        System.out.println("RDP demand active: " + w + "x" + h + " at " + depth + " bpp");
        rdp.sendConfirmActive(w, h, depth);
        rdp.sendFinalization();
        state.options.colorDepth = depth;
        if (canvas == null) {
            if (user.length() > 0 && password.length() > 0) {
                watchLogon();
            }
            openScreen(w, h);
        } else if (w != canvas.width || h != canvas.height) {
            System.out.println("RDP desktop resized to " + w + "x" + h);
            resize(w, h);
        }
    }

    private void receiveData(int pduType2, RdpBuffer r) throws Exception {
        if (pduType2 == 0x02) {
            if (updates != null) {
                updates.update(r);
            }
        } else if (pduType2 == 0x1b) {
            if (updates != null) {
                updates.pointer(r);
            }
        } else if (pduType2 == 0x2f) {
            int info = r.u32();
            if (info != 0) {
                System.out.println("RDP server error info: " + errorText(info));
                errorInfo = info;
                running = false;
            }
        } else if (pduType2 == 0x26) {
            System.out.println("RDP session info (logon)");
            loggedOn = true;
        }
    }

    private void openScreen(int w, int h) {
        state.options.binarySocket = binary;
        state.options.nativeProtocol = binary && nativeMode;
        state.compression = compression;
        state.objectsEnabled = true;
        state.keyboardLanguage = layout;
        state.connected = true;
        state.ready = true;
        RemoteCanvasSession c = new RemoteCanvasSession(w, h, state);
        ScriptChannel scripts = new CanvasScripts(c);
        connection.browser = scripts;
        state.scriptChannel = state.scriptRunner = state.browser = scripts;
        DesktopInput kb = new DesktopInput(c, connection, settings);
        c.keyboard = kb;
        state.input = kb;
        session.setDesktopInput(kb);
        updates = new RdpUpdates(c);
        canvas = c;
        resize(w, h);
    }

    /* tells the page the desktop size */
    private void resize(int w, int h) {
        Options o = state.options;
        o.screenWidth = o.viewWidth = o.scaledWidth = w;
        o.screenHeight = o.viewHeight = o.scaledHeight = h;
        o.scaleX = o.scaleY = 1.0;
        canvas.resize(w, h);
    }

    static int layoutId(String layout) {
        for (Map.Entry<Integer, String> e : LayoutLanguages.layoutLanguages.entrySet()) {
            if (e.getValue().equalsIgnoreCase(layout)) {
                return e.getKey();
            }
        }
        return 0x409;
    }

    private static boolean isLogoff(int info) {
        return info == 1 || info == 2 || info == 0x0b || info == 0x0c;
    }

    static String errorText(int info) {
        switch (info) {
            case 1: return "disconnected by an administrative tool";
            case 2: return "logged off by an administrative tool";
            case 3: return "idle time limit reached";
            case 4: return "logon time limit reached";
            case 5: return "another user connected to the session";
            case 6: return "the server is out of memory";
            case 7: return "the server denied the connection";
            case 9: return "the user has no permission to connect";
            case 0x0b: return "disconnected by the user";
            case 0x0c: return "logged off by the user";
            case 0x0f: return "the server closed the connection (licensing)";
            default: return "error info 0x" + Integer.toHexString(info);
        }
    }

    public void disconnect(ConnectionParams params) {
        stopping = true;
        running = false;
        rdp.close();
    }

    /* the whole desktop again, e.g. for a reloaded page */
    public void requestResize(int width, int height) {
        RemoteCanvasSession c = canvas;
        if (c != null) {
            c.setSuspended(false); /* native mode: setPageScript suspended the frames until this redraw */
        }
        try {
            if (rdp.active) {
                rdp.sendRefresh(width, height);
            }
        } catch (IOException e) {
            System.out.println("RDP refresh not sent: " + e.getMessage());
        }
    }

    public void stop() {
        this.disconnect(this.state.connectionParams);
    }

    public void resume(int mode) {
        flush();
    }

    public void signal(int mode) {
        flush();
    }

    public void flush() {
        RemoteCanvasSession c = canvas;
        if (c != null) {
            c.wakeAll();
        }
    }

    public boolean isActive() {
        return running && rdp.isOpen();
    }

    public void disconnect() {
        this.disconnect(this.state.connectionParams);
    }

    public void cancel() {
        this.disconnect(this.state.connectionParams);
    }

    /* Scripts for the page before connect has made the canvas: straight to the session. */
    private final class SessionScripts implements ScriptChannel {

        public void runScript(String script) {
            session.sendScript(script, false);
        }

        public void execute(String script) {
            session.sendScript(script, false);
        }

        public void execute(String script, boolean now) {
            session.sendScript(script, false);
        }

        public void send(String script) {
            session.sendScript(script, false);
        }
    }
}
