package solvotix.tsweb.juergenwagner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.NSIOServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Native mode: the updates the RDP client forwards (sendFrame) go out through NativePump, and the page's acknowledgements release the flow control. */
class NativeModeTest {

    @TempDir
    File appDir;
    private String savedAppDirectory;
    private RemoteCanvasSession canvas;
    /* what the pump wrote with sendBuffer, in order */
    private final List<ChannelBuffer> written = new ArrayList<ChannelBuffer>();

    /* a binary WebSocket page: wrapFrame writes [js length][js][data length][data], as a text frame then a binary frame */
    private final ClientSession session = (ClientSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ClientSession.class }, (proxy, method, args) -> {
                if (method.getName().equals("wrapFrame")) {
                    byte[] js = ((String) args[1]).getBytes(StandardCharsets.UTF_8);
                    byte[] data = (byte[]) args[0];
                    ChannelBuffer b = ChannelBuffers.buffer(8 + js.length + data.length);
                    b.writeInt(js.length);
                    b.writeBytes(js);
                    b.writeInt(data.length);
                    b.writeBytes(data);
                    return b;
                }
                if (method.getName().equals("sendBuffer")) {
                    synchronized (written) {
                        written.add((ChannelBuffer) args[0]);
                        written.notifyAll();
                    }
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
        if (canvas != null) {
            canvas.close();
        }
        NSIOServer.appDirectory = savedAppDirectory;
    }

    private RemoteCanvasSession nativeCanvas(int compression) {
        SessionState state = new SessionState();
        state.client = session;
        state.options.binarySocket = true;
        state.options.nativeProtocol = true;
        state.compression = compression;
        canvas = new RemoteCanvasSession(800, 600, state);
        return canvas;
    }

    /* a bitmap update of one 4x2 rectangle, 16 bpp, uncompressed, from its updateType on */
    private static byte[] bitmapUpdate(int seed) {
        RdpBuffer b = new RdpBuffer(64);
        b.put16(1).put16(1).put16(10).put16(20).put16(13).put16(21).put16(4).put16(2).put16(16).put16(0).put16(16);
        for (int i = 0; i < 8; i++) {
            b.put16(seed * 31 + i * 0x0841);
        }
        return b.toArray();
    }

    /* the frames written so far, waiting up to 3 s for count of them: js then data, alternating */
    private List<Object> frames(int count) throws Exception {
        List<Object> out = new ArrayList<Object>();
        long end = System.currentTimeMillis() + 3000;
        synchronized (written) {
            while (true) {
                out.clear();
                for (ChannelBuffer w : written) {
                    ChannelBuffer b = w.duplicate();
                    while (b.readable()) {
                        byte[] js = new byte[b.readInt()];
                        b.readBytes(js);
                        byte[] data = new byte[b.readInt()];
                        b.readBytes(data);
                        out.add(new String(js, StandardCharsets.UTF_8));
                        out.add(data);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (out.size() >= 2 * count || left <= 0) {
                    return out;
                }
                written.wait(left);
            }
        }
    }

    @Test
    void updatesGoThroughTheNativePumpAsFrames() throws Exception {
        RemoteCanvasSession c = nativeCanvas(0);
        assertTrue(c.sender instanceof NativePump);
        RdpUpdates updates = new RdpUpdates(c);
        byte[] first = bitmapUpdate(1), second = bitmapUpdate(2);
        updates.update(new RdpBuffer(first, 0, first.length));
        updates.update(new RdpBuffer(second, 0, second.length));
        List<Object> f = frames(2);
        assertEquals(4, f.size());
        assertEquals("W.Nset(1," + first.length + ",0);", f.get(0));
        assertArrayEquals(first, (byte[]) f.get(1));
        assertEquals("W.Nset(1," + second.length + ",0);", f.get(2));
        assertArrayEquals(second, (byte[]) f.get(3));
        assertEquals(0, c.sink.image.getRGB(10, 20) & 0xffffff, "native mode does not draw in Java");
    }

    @Test
    void compressedFramesAreWholeZlibStreams() throws Exception {
        RemoteCanvasSession c = nativeCanvas(6);
        RdpUpdates updates = new RdpUpdates(c);
        byte[] palette = new RdpBuffer(16).put16(2).put16(0).put16(2).put16(0).put(new byte[] { 1, 2, 3, 4, 5, 6 }).toArray();
        byte[] bitmap = bitmapUpdate(3);
        updates.update(new RdpBuffer(palette, 0, palette.length));
        updates.update(new RdpBuffer(bitmap, 0, bitmap.length));
        List<Object> f = frames(2);
        assertEquals("W.Nset(2," + palette.length + ",1);", f.get(0));
        assertArrayEquals(palette, inflate((byte[]) f.get(1), palette.length));
        assertEquals("W.Nset(1," + bitmap.length + ",1);", f.get(2));
        assertArrayEquals(bitmap, inflate((byte[]) f.get(3), bitmap.length));
    }

    private static byte[] inflate(byte[] data, int length) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] out = new byte[length + 1];
        int n = inflater.inflate(out);
        assertTrue(inflater.finished(), "one whole zlib stream per frame");
        return Arrays.copyOf(out, n);
    }

    @Test
    void moreThan150UnacknowledgedFramesWaitForThePage() throws Exception {
        RemoteCanvasSession c = nativeCanvas(0);
        byte[] data = bitmapUpdate(4);
        for (int i = 0; i < 150; i++) {
            c.sendFrame(data, "W.Nset(1," + data.length + ",0);");
        }
        assertEquals(150, c.addUnackedFrames(0));
        Thread blocked = new Thread(() -> c.sendFrame(data, "W.Nset(1," + data.length + ",0);"));
        blocked.start();
        blocked.join(700);
        assertTrue(blocked.isAlive(), "frame 151 waits for an acknowledgement");
        long released = System.nanoTime();
        c.releaseFrames(1);
        blocked.join(1000);
        assertTrue(System.nanoTime() - released < 300000000L, "sendLock is notified, not waited out");
        assertFalse(blocked.isAlive(), "an acknowledgement releases it at once");
        assertEquals(150, c.addUnackedFrames(0));
        c.releaseFrames(1000);
        assertEquals(0, c.addUnackedFrames(0), "acknowledgements never count below zero");
        assertEquals(151, frames(151).size() / 2, "every frame went out through the pump");
    }

    @Test
    void theGeometryFlagsSelectNativeModeAndCompression() throws Exception {
        Rdesktop r = new Rdesktop(session);
        r.parseArgs(new String[] { "-g", "800x600;binary;native;z6", "127.0.0.1" });
        assertTrue(r.binary && r.nativeMode);
        assertEquals(6, r.compression);
        r.parseArgs(new String[] { "-g", "800x600;binary;native;z", "127.0.0.1" });
        assertEquals(-1, r.compression);
        r.parseArgs(new String[] { "-g", "800x600;binary", "127.0.0.1" });
        assertFalse(r.nativeMode);
        assertEquals(0, r.compression);
        assertEquals(800, r.width);
    }
}
