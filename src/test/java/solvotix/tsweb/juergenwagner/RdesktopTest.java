package solvotix.tsweb.juergenwagner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.NSIOServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The RDP client against the local xrdp (hosts/xrdp.sh: rdpuser/rdppass, a #3366cc desktop), and its arguments. */
class RdesktopTest {

    @TempDir
    File appDir;
    private String savedAppDirectory;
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

    private static boolean xrdpRunning() {
        for (int attempt = 0; attempt < 2; attempt++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 3389), 2000);
                return true;
            } catch (Exception e) {
                if (attempt == 0 && new File("hosts/xrdp.sh").exists()) {
                    try {
                        new ProcessBuilder("bash", "hosts/xrdp.sh").inheritIO().start().waitFor();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return false;
    }

    /* connect on a thread; the thread's failure, if any, lands in failure[0] */
    private Thread start(Rdesktop rdesktop, String password, Throwable[] failure) {
        Thread thread = new Thread(() -> {
            try {
                rdesktop.connect(new String[] { "-u", "rdpuser", "-p", password, "-g", "800x600", "-k", "en-US",
                    "-M", "v3.85", "127.0.0.1:3389" });
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        thread.start();
        return thread;
    }

    private static boolean blue(int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        return Math.abs(r - 0x33) < 8 && Math.abs(g - 0x66) < 8 && Math.abs(b - 0xcc) < 8;
    }

    @Test
    void theDesktopReachesTheCanvasAndThePage() throws Exception {
        assumeTrue(xrdpRunning(), "xrdp on 127.0.0.1:3389");
        Rdesktop rdesktop = new Rdesktop(session);
        Throwable[] failure = new Throwable[1];
        Thread thread = start(rdesktop, "rdppass", failure);
        boolean seen = false;
        for (int i = 0; i < 200 && !seen && thread.isAlive(); i++) {
            Thread.sleep(100);
            RemoteCanvasBase canvas = rdesktop.state.canvas;
            if (canvas != null && canvas.sink != null) {
                BufferedImage image = canvas.sink.image;
                seen = blue(image.getRGB(780, 580)) && blue(image.getRGB(700, 20));
            }
        }
        assertTrue(seen, "blue desktop in the canvas; " + failure[0]);
        assertTrue(rdesktop.isActive());
        assertTrue(scripts.toString().contains("W.resizeScreen(0,0,800,600,0,800,600,800,600,1.0,1.0);"), scripts.toString());
        assertTrue(rdesktop.state.input instanceof DesktopInput);
        rdesktop.disconnect();
        thread.join(10000);
        assertTrue(!thread.isAlive() && failure[0] == null, "connect returns after a disconnect: " + failure[0]);
    }

    @Test
    void aWrongPasswordEndsConnectWithAnError() throws Exception {
        assumeTrue(xrdpRunning(), "xrdp on 127.0.0.1:3389");
        Rdesktop rdesktop = new Rdesktop(session);
        rdesktop.logonTimeout = 8000;
        Throwable[] failure = new Throwable[1];
        start(rdesktop, "wrong-password", failure).join(30000);
        assertTrue(failure[0] instanceof Exception && failure[0].getMessage().contains("logon of \"rdpuser\" failed"),
                String.valueOf(failure[0]));
    }

    @Test
    void argumentsAsSessionTaskPassesThem() throws Exception {
        Rdesktop r = new Rdesktop(session);
        r.parseArgs(new String[] { "-u", "John%sep:Q%sep:Public", "-p", "pw", "-g", "1280x720;binary", "-n", ".tab1",
            "-k", "de", "-W", "x:20000", "-M", "v3.85", "-H", "abc", "rdp.example.org:3390" });
        assertEquals("John Q Public", r.user);
        assertEquals("pw", r.password);
        assertEquals(1280, r.width);
        assertEquals(720, r.height);
        assertTrue(r.binary);
        assertEquals(".tab1", r.clientName);
        assertEquals("de", r.layout);
        assertEquals("rdp.example.org", r.host);
        assertEquals(3390, r.port);

        r.parseArgs(new String[] { "-g", "1024x768", "desk" });
        assertEquals("desk", r.host);
        assertEquals(3389, r.port);
        assertEquals(1024, r.width);
        r.parseArgs(new String[] { "[::1]:3391" });
        assertEquals("::1", r.host);
        assertEquals(3391, r.port);
        r.parseArgs(new String[] { "fe80::1" });
        assertEquals("fe80::1", r.host);
        assertEquals(3389, r.port);
    }
}
