package com.dramerio.vpn;

import com.dramerio.exceptions.ReadException;
import com.dramerio.io.DataReader;
import com.dramerio.protocol.message.PixelFormatMessage;
import com.dramerio.protocol.message.geometry.Rectangle;
import com.dramerio.vpn.clipboard.ClipboardState;
import com.selranex.socketjw.BrowserCommandHandler;
import com.selranex.socketjw.ClientOutput;
import com.selranex.socketjw.ClientSession;

import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import solvotix.tsweb.juergenwagner.DesktopInput;
import solvotix.tsweb.juergenwagner.KeyboardLayout;
import solvotix.tsweb.juergenwagner.Options;
import solvotix.tsweb.juergenwagner.RemoteCanvasSession;
import solvotix.tsweb.juergenwagner.ScriptChannel;
import solvotix.tsweb.juergenwagner.SessionState;
import solvotix.tsweb.juergenwagner.common.ConnectionSettings;

/* The VNC (RFB 3.3/3.7/3.8) client of one browser session: the desktop is drawn into a RemoteCanvasSession. */
public class Vnc implements ClientOutput {

    private static final int[] ENCODINGS = {
        1,      /* CopyRect */
        2,      /* RRE */
        0,      /* Raw */
        -239,   /* RichCursor */
        -232,   /* CursorPos */
        -223,   /* DesktopSize */
        -258    /* QEMU Extended Key Event */
    };

    private final ClientSession session;
    private final String password;

    public String loadScript = "";
    public final ScriptChannel browser = new PageScripts();
    public ClipboardState clipboard = new ClipboardState();

    private final Socket socket = new Socket();
    private DataReader in;
    private DataOutputStream out;
    private volatile boolean running;
    private volatile boolean stopping;
    private final PixelFormatMessage format = PixelFormatMessage.trueColour();
    private SessionState state;
    volatile RemoteCanvasSession canvas;
    private volatile VncConnection connection;
    private VncFramebuffer framebuffer;

    public Vnc(ClientSession session, String password) {
        this.session = session;
        this.password = password;
    }

    public void connect(String[] args) throws Exception {
        String target = args[args.length - 1];
        String pass = password;
        String layout = "en-US";
        boolean binary = false;
        for (int i = 0; i < args.length - 2; i++) {
            if (args[i].equals("-p")) {
                pass = args[++i];
            } else if (args[i].equals("-g")) {
                String geometry = args[++i];
                binary = geometry.indexOf(';') >= 0 && geometry.substring(geometry.indexOf(';')).contains("binary");
            } else if (args[i].equals("-k")) {
                layout = args[++i];
            }
        }

        String host = target;
        int port = 5900;
        try {
            if (target.indexOf("::") >= 0) {
                host = target.substring(0, target.indexOf("::"));
                port = Integer.parseInt(target.substring(target.indexOf("::") + 2));
            } else if (target.indexOf(':') >= 0) {
                host = target.substring(0, target.indexOf(':'));
                int display = Integer.parseInt(target.substring(target.indexOf(':') + 1));
                port = display < 100 ? 5900 + display : display;
            }
        } catch (NumberFormatException e) {
            throw new Exception("Bad VNC target: " + target);
        }

        System.out.println("VNC connect to " + host + ":" + port);
        running = true;
        try {
            try {
                socket.connect(new InetSocketAddress(host, port), 15000);
            } catch (IOException e) {
                throw new Exception("VNC connection to " + host + ":" + port + " failed: " + e.getMessage(), e);
            }
            socket.setTcpNoDelay(true);
            in = new DataReader(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            handshake(pass);
            out.write(1); /* ClientInit: shared */
            out.flush();
            int width = in.readUInt16();
            int height = in.readUInt16();
            new PixelFormatMessage().read(in);
            String name = in.readString(in.readInt32());
            System.out.println("VNC desktop \"" + name + "\" " + width + "x" + height);

            openScreen(width, height, layout, binary);
            synchronized (out) {
                out.write(0);
                out.write(new byte[3]);
                format.write(out);
                out.write(2);
                out.write(0);
                out.writeShort(ENCODINGS.length);
                for (int encoding : ENCODINGS) {
                    out.writeInt(encoding);
                }
            }
            requestUpdate(false);

            while (running) {
                int type = in.readUInt8();
                if (type == 0) {
                    readUpdate();
                } else if (type == 1) {
                    /* SetColourMapEntries: not used with true colour */
                    in.readUInt8();
                    in.readUInt16();
                    int colours = in.readUInt16();
                    in.readBytes(new byte[colours * 6], 0, colours * 6);
                } else if (type == 3) {
                    in.readBytes(new byte[3], 0, 3);
                    String text = in.readString(in.readInt32());
                    synchronized (clipboard.lock) {
                        clipboard.clipText = text;
                        clipboard.busy = false;
                        clipboard.lock.notifyAll();
                    }
                } else if (type != 2) { /* 2 is Bell */
                    throw new Exception("Unknown VNC server message " + type);
                }
            }
        } catch (Exception e) {
            if (!stopping) {
                if (e instanceof ReadException || e instanceof IOException) {
                    throw new Exception("VNC connection lost: " + e.getMessage(), e);
                }
                throw e;
            }
            System.out.println("VNC disconnected");
        } finally {
            running = false;
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (canvas != null) {
                canvas.close();
            }
        }
    }

    private void handshake(String pass) throws Exception {
        String version = in.readString(12);
        if (!version.startsWith("RFB ")) {
            throw new Exception("VNC server expected, got: " + version.trim());
        }
        int major = Integer.parseInt(version.substring(4, 7));
        int minor = Integer.parseInt(version.substring(8, 11));
        int used = major > 3 || minor >= 8 ? 8 : minor == 7 ? 7 : 3;
        System.out.println("VNC server " + version.trim() + ", answer 003.00" + used);
        out.write(("RFB 003.00" + used + "\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        int type;
        if (used == 3) {
            type = in.readInt32();
            if (type == 0) {
                throw new Exception("VNC server refused the connection: " + in.readString(in.readInt32()));
            }
        } else {
            int count = in.readUInt8();
            if (count == 0) {
                throw new Exception("VNC server refused the connection: " + in.readString(in.readInt32()));
            }
            boolean none = false, vncAuth = false;
            for (byte t : in.readBytes(new byte[count], 0, count)) {
                none |= t == 1;
                vncAuth |= t == 2;
            }
            type = vncAuth && (pass.length() > 0 || !none) ? 2 : none ? 1 : 0;
            if (type == 0) {
                throw new Exception("VNC server offers no supported security type");
            }
            out.write(type);
            out.flush();
        }
        if (type == 2) {
            byte[] challenge = in.readBytes(new byte[16], 0, 16);
            out.write(authResponse(pass, challenge));
            out.flush();
        } else if (type != 1) {
            throw new Exception("VNC security type " + type + " is not supported");
        }
        if ((type == 2 || used == 8) && in.readInt32() != 0) {
            throw new Exception("VNC authentication failed" + (used == 8 ? ": " + in.readString(in.readInt32()) : ""));
        }
    }

    /* VNC Authentication: the challenge DES encrypted with the password's first 8 bytes, each bit-reversed. */
    static byte[] authResponse(String pass, byte[] challenge) throws Exception {
        byte[] key = new byte[8];
        byte[] bytes = pass.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < key.length && i < bytes.length; i++) {
            key[i] = (byte) (Integer.reverse(bytes[i] & 0xff) >>> 24);
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(challenge);
    }

    private void openScreen(int width, int height, String layout, boolean binary) {
        if (!BrowserCommandHandler.keyboardLayouts.containsKey(layout)) {
            new KeyboardLayout(layout);
        }
        state = new SessionState();
        state.client = session;
        state.options.colorDepth = 24;
        state.options.binarySocket = binary;
        state.objectsEnabled = true;
        state.keyboardLanguage = layout;
        state.connected = true;
        state.ready = true;
        RemoteCanvasSession canvas = new RemoteCanvasSession(width, height, state);
        VncConnection connection = new VncConnection(state, canvas, out);
        DesktopInput kb = new DesktopInput(canvas, connection, new ConnectionSettings());
        canvas.keyboard = kb;
        state.input = kb;
        session.setDesktopInput(kb);
        framebuffer = new VncFramebuffer(new VncCursor(canvas));
        this.canvas = canvas;
        this.connection = connection;
        resize(width, height);
    }

    /* Tells the page the desktop size and points the framebuffer at the canvas's new backing image. */
    private void resize(int width, int height) {
        Options o = state.options;
        o.screenWidth = o.viewWidth = o.scaledWidth = width;
        o.screenHeight = o.viewHeight = o.scaledHeight = height;
        o.scaleX = o.scaleY = 1.0;
        canvas.resize(width, height);
        int[] data = ((DataBufferInt) canvas.sink.image.getRaster().getDataBuffer()).getData();
        framebuffer.attach(data, width, height, format);
    }

    private void readUpdate() throws Exception {
        in.readUInt8();
        int count = in.readUInt16();
        List<Rectangle> dirty = new ArrayList<Rectangle>();
        for (int i = 0; i < count; i++) {
            Rectangle rect = Rectangle.read(in);
            if (rect.encoding == 0) {
                int length = rect.width * rect.height * framebuffer.getBytesPerPixel();
                framebuffer.decode(in.readBytes(new byte[length], 0, length), 0, length, rect);
                dirty.add(rect);
            } else if (rect.encoding == 1) {
                framebuffer.moveRows(in.readUInt16(), in.readUInt16(), rect);
                dirty.add(rect);
            } else if (rect.encoding == 2) {
                int subrects = in.readInt32();
                framebuffer.fill(framebuffer.readPixel(in), rect);
                for (int n = 0; n < subrects; n++) {
                    int colour = framebuffer.readPixel(in);
                    framebuffer.fill(colour, rect.x + in.readUInt16(), rect.y + in.readUInt16(), in.readUInt16(), in.readUInt16());
                }
                dirty.add(rect);
            } else if (rect.encoding == -239) {
                readCursor(rect);
            } else if (rect.encoding == -232) {
                framebuffer.moveWindow(rect);
            } else if (rect.encoding == -223) {
                System.out.println("VNC desktop resized to " + rect.width + "x" + rect.height);
                resize(rect.width, rect.height);
                dirty.add(new Rectangle(0, 0, rect.width, rect.height));
            } else if (rect.encoding == -258) {
                connection.extendedKeys = true;
            } else {
                throw new Exception("VNC server sent unrequested encoding " + rect.encoding);
            }
        }
        for (Rectangle rect : dirty) {
            int x = Math.max(0, rect.x);
            int y = Math.max(0, rect.y);
            int right = Math.min(canvas.width, rect.x + rect.width);
            int bottom = Math.min(canvas.height, rect.y + rect.height);
            if (right > x && bottom > y) {
                canvas.markDirty(x, y, right - x, bottom - y);
            }
        }
        requestUpdate(true);
    }

    /* RichCursor: pixels, then a bit mask of the visible ones; x/y of the rectangle are the hot spot. */
    private void readCursor(Rectangle rect) throws Exception {
        int bytesPerPixel = framebuffer.getBytesPerPixel();
        int rowBytes = (rect.width + 7) / 8;
        byte[] colours = in.readBytes(new byte[rect.width * rect.height * bytesPerPixel], 0, rect.width * rect.height * bytesPerPixel);
        byte[] mask = in.readBytes(new byte[rowBytes * rect.height], 0, rowBytes * rect.height);
        int[] argb = new int[rect.width * rect.height];
        for (int y = 0; y < rect.height; y++) {
            for (int x = 0; x < rect.width; x++) {
                if ((mask[y * rowBytes + x / 8] >> (7 - x % 8) & 1) != 0) {
                    argb[y * rect.width + x] = 0xff000000 | framebuffer.readNormalized(colours, (y * rect.width + x) * bytesPerPixel);
                }
            }
        }
        framebuffer.updateWindow(argb, rect, "0");
    }

    private void requestUpdate(boolean incremental) throws IOException {
        synchronized (out) {
            out.write(3);
            out.write(incremental ? 1 : 0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(framebuffer.getWidth());
            out.writeShort(framebuffer.getHeight());
            out.flush();
        }
    }

    public void sendClipboard(String text) {
        VncConnection c = connection;
        if (c != null) {
            c.sendCutText(text);
        }
    }

    public void stop() {
        disconnect();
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
        return running && socket.isConnected() && !socket.isClosed();
    }

    public void disconnect() {
        stopping = true;
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void cancel() {
        disconnect();
    }

    /* Scripts for the page: through the canvas once connect has made it, straight to the session before. */
    private final class PageScripts implements ScriptChannel {

        private ScriptChannel canvasScripts() {
            VncConnection c = connection;
            return c == null ? null : c.browser;
        }

        public void runScript(String script) {
            if (canvasScripts() != null) {
                canvasScripts().runScript(script);
            } else {
                session.sendScript(script, false);
            }
        }

        public void execute(String script) {
            if (canvasScripts() != null) {
                canvasScripts().execute(script);
            } else {
                session.sendScript(script, false);
            }
        }

        public void execute(String script, boolean now) {
            if (canvasScripts() != null) {
                canvasScripts().execute(script, now);
            } else {
                session.sendScript(script, false);
            }
        }

        public void send(String script) {
            if (canvasScripts() != null) {
                canvasScripts().send(script);
            } else {
                session.sendScript(script, false);
            }
        }
    }
}
