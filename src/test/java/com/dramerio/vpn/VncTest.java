package com.dramerio.vpn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramerio.protocol.message.PixelFormatMessage;
import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.NSIOServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VncTest {

    private static final byte[] CHALLENGE = "challenge-16byte".getBytes(StandardCharsets.ISO_8859_1);

    /* the server side of one connection, played byte by byte */
    private interface ServerSide {
        void play(DataInputStream in, DataOutputStream out) throws Exception;
    }

    @TempDir
    File appDir;
    private String savedAppDirectory;
    private volatile Throwable serverFailure;
    private int port;
    private final StringBuffer scripts = new StringBuffer();
    /* the page side: ready, and every script it is sent is kept */
    private final ClientSession session = (ClientSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ClientSession.class }, (proxy, method, args) -> {
                if (method.getName().startsWith("send") && args != null && args[0] instanceof String) {
                    scripts.append(args[0]);
                }
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    @BeforeEach
    void keepCanvasFilesAway() {
        savedAppDirectory = NSIOServer.appDirectory;
        NSIOServer.appDirectory = appDir.getPath() + File.separator;
    }

    @AfterEach
    void restore() {
        NSIOServer.appDirectory = savedAppDirectory;
    }

    private Thread serve(ServerSide side) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                side.play(new DataInputStream(client.getInputStream()), new DataOutputStream(client.getOutputStream()));
            } catch (Throwable e) {
                serverFailure = e;
            }
        });
        thread.start();
        return thread;
    }

    /* RFB 3.8 with VNC Authentication; the answer is checked for the password "secret" */
    private static boolean handshake(DataInputStream in, DataOutputStream out) throws Exception {
        out.writeBytes("RFB 003.008\n");
        byte[] version = new byte[12];
        in.readFully(version);
        assertEquals("RFB 003.008\n", new String(version, StandardCharsets.ISO_8859_1));
        out.write(new byte[] { 1, 2 });
        assertEquals(2, in.read());
        out.write(CHALLENGE);
        byte[] response = new byte[16];
        in.readFully(response);
        boolean ok = Arrays.equals(expectedResponse("secret"), response);
        out.writeInt(ok ? 0 : 1);
        if (!ok) {
            out.writeInt(14);
            out.writeBytes("Wrong password");
        }
        return ok;
    }

    private static byte[] expectedResponse(String password) throws Exception {
        byte[] key = new byte[8];
        for (int i = 0; i < password.length(); i++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((password.charAt(i) & (1 << bit)) != 0) {
                    key[i] |= (byte) (0x80 >> bit);
                }
            }
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(CHALLENGE);
    }

    @Test
    void wrongPasswordFailsTheConnect() throws Exception {
        Thread server = serve((in, out) -> assertFalse(handshake(in, out)));
        Vnc vnc = new Vnc(session, "secret");
        Exception e = assertThrows(Exception.class, () -> vnc.connect(new String[] { "-p", "wrong", "127.0.0.1::" + port }));
        server.join(5000);
        assertTrue(e.getMessage().contains("authentication failed: Wrong password"), e.getMessage());
        if (serverFailure != null) {
            throw new AssertionError(serverFailure);
        }
    }

    private static void rect(DataOutputStream out, int x, int y, int w, int h, int encoding) throws Exception {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(encoding);
    }

    /* 32 bpp little endian, 0x00RRGGBB */
    private static void pixels(DataOutputStream out, int... rgbs) throws Exception {
        for (int rgb : rgbs) {
            out.writeInt(Integer.reverseBytes(rgb));
        }
    }

    @Test
    void everyEncodingEndsUpInTheCanvas() throws Exception {
        Vnc vnc = new Vnc(session, "");
        BufferedImage[] screen = new BufferedImage[1];
        Thread server = serve((in, out) -> {
            assertTrue(handshake(in, out));
            assertEquals(1, in.read());
            out.writeShort(100);
            out.writeShort(60);
            out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
            out.writeInt(4);
            out.writeBytes("test");
            byte[] setup = new byte[20 + 4 + 7 * 4 + 10];
            in.readFully(setup);
            assertArrayEquals(new byte[] { 0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0 },
                    Arrays.copyOf(setup, 17));
            assertArrayEquals(new byte[] { 3, 0, 0, 0, 0, 0, 0, 100, 0, 60 }, Arrays.copyOfRange(setup, 52, 62));

            out.write(new byte[] { 0, 0, 0, 5 });
            rect(out, 0, 0, 120, 60, -223);
            rect(out, 110, 0, 2, 2, 0);
            pixels(out, 0x112233, 0x445566, 0x778899, 0xaabbcc);
            rect(out, 10, 10, 2, 2, 1);
            out.writeShort(110);
            out.writeShort(0);
            rect(out, 20, 0, 4, 4, 2);
            out.writeInt(1);
            pixels(out, 0x0000ff, 0xff0000);
            out.write(new byte[] { 0, 1, 0, 1, 0, 2, 0, 2 });
            rect(out, 1, 1, 2, 2, -239);
            pixels(out, 0x112233, 0x445566, 0x778899, 0xaabbcc);
            out.write(new byte[] { (byte) 0x80, 0x40 });

            byte[] request = new byte[10];
            in.readFully(request);
            assertArrayEquals(new byte[] { 3, 1, 0, 0, 0, 0, 0, 120, 0, 60 }, request);
            /* the canvas's pump sends queued scripts on its own thread: give it the time to, before the desktop closes */
            for (int i = 0; i < 100 && scripts.indexOf("W.Xset(0);") < 0; i++) {
                Thread.sleep(20);
            }
            screen[0] = vnc.canvas.sink.image;
            vnc.disconnect();
        });
        vnc.connect(new String[] { "-u", "vnc", "-p", "secret", "-g", "800x600;binary", "-k", "en-US", "127.0.0.1::" + port });
        server.join(5000);
        if (serverFailure != null) {
            throw new AssertionError(serverFailure);
        }

        BufferedImage image = screen[0];
        assertEquals(120, image.getWidth());
        int[] expected = {
            110, 0, 0x112233, 111, 0, 0x445566, 110, 1, 0x778899, 111, 1, 0xaabbcc,   /* Raw, past the old width */
            10, 10, 0x112233, 11, 11, 0xaabbcc,                                       /* CopyRect */
            20, 0, 0x0000ff, 21, 1, 0xff0000, 22, 2, 0xff0000, 23, 3, 0x0000ff        /* RRE */
        };
        for (int i = 0; i < expected.length; i += 3) {
            assertEquals(expected[i + 2], image.getRGB(expected[i], expected[i + 1]) & 0xffffff, "pixel " + expected[i] + "," + expected[i + 1]);
        }

        String page = scripts.toString();
        assertTrue(page.contains("W.resizeScreen(0,0,120,60,0,120,60,120,60,1.0,1.0);"), page);
        Matcher cursor = Pattern.compile("W\\.Kset\\(0,'([^']*)', '1', '1'\\);").matcher(page);
        assertTrue(cursor.find(), page);
        BufferedImage shape = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(cursor.group(1))));
        assertEquals(0xff112233, shape.getRGB(0, 0));
        assertEquals(0, shape.getRGB(1, 0) >>> 24);
        assertEquals(0xffaabbcc, shape.getRGB(1, 1));
        assertTrue(page.contains("W.Xset(0);"), page);
    }

    @Test
    void rgbTriplesFillTheirRowFromTheFirstTriple() {
        VncFramebuffer framebuffer = new VncFramebuffer(null);
        int[] data = new int[8];
        framebuffer.attach(data, 4, 2, PixelFormatMessage.trueColour());
        framebuffer.putRgbTriples(new byte[] { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 }, 1, 1, 2);
        assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0x112233, 0x445566, 0 }, data);
    }
}
