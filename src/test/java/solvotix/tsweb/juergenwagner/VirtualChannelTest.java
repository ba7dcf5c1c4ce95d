package solvotix.tsweb.juergenwagner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranex.socketjw.BrowserCommandHandler;
import com.selranex.socketjw.ClientSession;
import com.selranex.socketjw.NSIOServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvotix.tsweb.juergenwagner.common.ConnectionSettings;

/* The virtual channels through RdpConnection's channel code, the host's PDUs fed as chunks, the client's read off the wire. */
class VirtualChannelTest {

    static final int CLIPRDR = 1004, RDPDR = 1005, RDPSND = 1006;
    @TempDir
    File dir;
    final SessionState state = new SessionState();
    final StringBuffer scripts = new StringBuffer();
    final RdpConnection rdp = new RdpConnection(state, null);
    final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    File download;

    @BeforeEach
    void connect() {
        state.settings = new ConnectionSettings();
        ScriptChannel page = new ScriptChannel() {
            public void runScript(String s) { scripts.append(s); }
            public void execute(String s) { scripts.append(s); }
            public void execute(String s, boolean now) { scripts.append(s); }
            public void send(String s) { scripts.append(s); }
        };
        state.browser = state.scriptRunner = page;
        download = new File(dir, "downloads/user_tab");
        rdp.channelIds = new int[] { CLIPRDR, RDPDR, RDPSND };
        rdp.out = wire;
        rdp.openChannels(download.getPath(), new File(dir, "downloads/shared").getPath());
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] bytes(ByteBuffer b) {
        return Arrays.copyOf(b.array(), b.position());
    }

    /* a host message on a channel, as Virtual Channel PDUs with chunks of at most chunk bytes */
    void feed(int channel, byte[] message, int chunk) throws Exception {
        for (int off = 0; off < message.length; off += chunk) {
            int n = Math.min(chunk, message.length - off);
            ByteBuffer pdu = le(8 + n).putInt(message.length).putInt((off == 0 ? 1 : 0) | (off + n == message.length ? 2 : 0));
            pdu.put(message, off, n);
            rdp.channel = channel;
            rdp.receiveChannel(new RdpBuffer(pdu.array(), 0, pdu.capacity()));
        }
    }

    void feed(int channel, ByteBuffer message) throws Exception {
        feed(channel, bytes(message), 1600);
    }

    /* the client's messages since the last call, reassembled from the MCS Send Data Requests on the wire */
    List<ByteBuffer> sent(int channel) {
        List<ByteBuffer> messages = new ArrayList<ByteBuffer>();
        ByteBuffer w = ByteBuffer.wrap(wire.toByteArray());
        wire.reset();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (w.hasRemaining()) {
            int end = w.position() + (w.getInt() & 0xffff);
            w.position(w.position() + 3 + 3);
            int id = w.getShort() & 0xffff;
            w.get();
            w.position(w.position() + ((w.get(w.position()) & 0x80) != 0 ? 2 : 1));
            ByteBuffer header = w.slice().order(ByteOrder.LITTLE_ENDIAN);
            int flags = header.getInt(4);
            message.write(w.array(), w.position() + 8, end - w.position() - 8);
            w.position(end);
            if ((flags & 2) != 0) {
                if (id == channel) {
                    messages.add(ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
                }
                message.reset();
            }
        }
        return messages;
    }

    @Test
    void longMessagesGoOutInChunksOfTheNegotiatedSize() throws Exception {
        rdp.chunkSize = 1600;
        byte[] message = new byte[4000];
        Arrays.fill(message, (byte) 7);
        rdp.send(rdp.handlers[2], message);
        ByteBuffer w = ByteBuffer.wrap(wire.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int[] flags = new int[3];
        int[] sizes = new int[3];
        for (int i = 0; i < 3; i++) {
            int end = w.position() + (w.order(ByteOrder.BIG_ENDIAN).getInt() & 0xffff);
            w.order(ByteOrder.LITTLE_ENDIAN).position(w.position() + 3 + 6 + 2);
            assertEquals(4000, w.getInt());
            flags[i] = w.getInt();
            sizes[i] = end - w.position();
            w.position(end);
        }
        assertArrayEquals(new int[] { 1, 0, 2 }, flags);
        assertArrayEquals(new int[] { 1600, 1600, 800 }, sizes);
        assertArrayEquals(message, bytes(sent(RDPSND).get(0).position(4000)));
    }

    @Test
    void clipboardTextOfTheHostReachesTheClipboardState() throws Exception {
        feed(CLIPRDR, le(24).putShort((short) 7).putShort((short) 0).putInt(16).putShort((short) 1).putShort((short) 0)
                .putShort((short) 1).putShort((short) 12).putInt(2).putInt(2));
        feed(CLIPRDR, le(8).putShort((short) 1).putShort((short) 0).putInt(0));
        List<ByteBuffer> out = sent(CLIPRDR);
        assertEquals(7, out.get(0).getShort(0));
        assertEquals(2, out.get(1).getShort(0));
        assertEquals(0, out.get(1).getInt(4));
        /* the format list with long names: CF_UNICODETEXT and CF_TEXT */
        feed(CLIPRDR, le(20).putShort((short) 2).putShort((short) 0).putInt(12).putInt(13).putShort((short) 0).putInt(1).putShort((short) 0));
        out = sent(CLIPRDR);
        assertEquals(3, out.get(0).getShort(0));
        assertEquals(1, out.get(0).getShort(2));
        assertEquals(4, out.get(1).getShort(0));
        assertEquals(13, out.get(1).getInt(8));
        state.settings.clipboard.busy = true;
        byte[] text = "h\u00e9llo from the host\0".getBytes(StandardCharsets.UTF_16LE);
        feed(CLIPRDR, bytes(le(8 + text.length).putShort((short) 5).putShort((short) 1).putInt(text.length).put(text)), 10);
        assertEquals("h\u00e9llo from the host", state.settings.clipboard.clipText);
        assertFalse(state.settings.clipboard.busy);
    }

    @Test
    void soundOfTheHostIsPlayedAndConfirmed() throws Exception {
        String saved = NSIOServer.appDirectory;
        NSIOServer.appDirectory = dir.getPath() + File.separator;
        state.client = (ClientSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ClientSession.class },
                (proxy, method, args) -> {
                    if (method.getName().startsWith("send") && args != null && args[0] instanceof String) {
                        scripts.append(args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        RemoteCanvasSession canvas = new RemoteCanvasSession(320, 240, state);
        try {
            /* server formats: PCM 44100 Hz stereo 16 bit, an ADPCM one with extra bytes, PCM 22050 Hz mono 8 bit */
            ByteBuffer formats = le(200).put((byte) 7).put((byte) 0).putShort((short) 0).putInt(0).putInt(0).putInt(0).putShort((short) 0)
                    .putShort((short) 3).put((byte) 0).putShort((short) 6).put((byte) 0);
            formats.putShort((short) 1).putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16).putShort((short) 0);
            formats.putShort((short) 2).putShort((short) 2).putInt(22050).putInt(22311).putShort((short) 1024).putShort((short) 4).putShort((short) 2).putShort((short) 0);
            formats.putShort((short) 1).putShort((short) 1).putInt(22050).putInt(22050).putShort((short) 1).putShort((short) 8).putShort((short) 0);
            formats.putShort(2, (short) (formats.position() - 4));
            feed(RDPSND, formats);
            List<ByteBuffer> out = sent(RDPSND);
            assertEquals(7, out.get(0).get(0));
            assertEquals(1, out.get(0).getInt(4));
            assertEquals(2, out.get(0).getShort(18));
            assertEquals(6, out.get(0).getShort(21));
            assertEquals(22050, out.get(0).getInt(24 + 18 + 4));
            assertEquals(12, out.get(1).get(0));
            feed(RDPSND, le(8).put((byte) 6).put((byte) 0).putShort((short) 4).putShort((short) 1234).putShort((short) 0));
            assertEquals(1234, sent(RDPSND).get(0).getShort(4));
            /* WaveInfo with the first four bytes, then the Wave PDU whose first four bytes are padding */
            feed(RDPSND, le(16).put((byte) 2).put((byte) 0).putShort((short) 16).putShort((short) 500).putShort((short) 1).put((byte) 9)
                    .put(new byte[3]).put(new byte[] { 1, 2, 3, 4 }));
            feed(RDPSND, ByteBuffer.wrap(new byte[] { 0, 0, 0, 0, 5, 6 }).position(6));
            out = sent(RDPSND);
            assertEquals(5, out.get(0).get(0));
            assertEquals(500, out.get(0).getShort(4));
            assertEquals(9, out.get(0).get(6));
            assertTrue(scripts.toString().contains("W.soundPlay('AQIDBAUG', '2205011');"), scripts.toString());
            feed(RDPSND, le(20).put((byte) 13).put((byte) 0).putShort((short) 16).putShort((short) 600).putShort((short) 0).put((byte) 10)
                    .put(new byte[7]).put(new byte[] { 9, 9, 9, 9 }));
            assertEquals(10, sent(RDPSND).get(0).get(6));
            assertTrue(scripts.toString().contains("W.soundPlay('CQkJCQ==', '4410022');"), scripts.toString());
        } finally {
            canvas.close();
            NSIOServer.appDirectory = saved;
        }
    }

    /* one Device I/O Request on the download drive (device 1); its completion's status, the body in reply[0] */
    int irp(int file, int major, int minor, ByteBuffer request, ByteBuffer[] reply) throws Exception {
        ByteBuffer m = le(24 + request.position()).putShort((short) 0x4472).putShort((short) 0x4952).putInt(1).putInt(file).putInt(77)
                .putInt(major).putInt(minor).put(request.array(), 0, request.position());
        feed(RDPDR, m);
        ByteBuffer c = sent(RDPDR).get(0);
        assertEquals(0x4943, c.getShort(2));
        assertEquals(77, c.getInt(8));
        reply[0] = c.position(16).slice().order(ByteOrder.LITTLE_ENDIAN);
        return c.getInt(12);
    }

    int create(String path, int access, int disposition, int options, ByteBuffer[] reply) throws Exception {
        byte[] p = (path + "\0").getBytes(StandardCharsets.UTF_16LE);
        return irp(0, 0, 0, le(32 + p.length).putInt(access).putLong(0).putInt(0).putInt(7).putInt(disposition).putInt(options)
                .putInt(p.length).put(p), reply);
    }

    @Test
    void theDrivesAreAnnouncedAndServed() throws Exception {
        if (!BrowserCommandHandler.keyboardLayouts.containsKey("en-US")) {
            new KeyboardLayout("en-US");
        }
        feed(RDPDR, le(12).putShort((short) 0x4472).putShort((short) 0x496E).putShort((short) 1).putShort((short) 12).putInt(42));
        List<ByteBuffer> out = sent(RDPDR);
        assertEquals(0x4343, out.get(0).getShort(2));
        assertEquals(42, out.get(0).getInt(8));
        assertEquals(0x434E, out.get(1).getShort(2));
        feed(RDPDR, le(4).putShort((short) 0x4472).putShort((short) 0x5350));
        assertEquals(0x4350, sent(RDPDR).get(0).getShort(2));
        for (int i = 0; i < 2; i++) {
            feed(RDPDR, le(12).putShort((short) 0x4472).putShort((short) 0x4343).putShort((short) 1).putShort((short) 12).putInt(42));
        }
        out = sent(RDPDR);
        assertEquals(1, out.size(), "announced once");
        assertEquals(2, out.get(0).getInt(4));
        assertEquals("DOWNLOAD", new String(out.get(0).array(), 16, 8, StandardCharsets.US_ASCII));

        ByteBuffer[] r = new ByteBuffer[1];
        /* dispositions: FILE_CREATE makes a file once, FILE_OPEN needs one, FILE_OVERWRITE_IF empties it */
        assertEquals(0, create("\\a.txt", 0x0016019f, 2, 0x44, r));
        int file = r[0].getInt(0);
        byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, irp(file, 4, 0, le(32 + 5).putInt(5).putLong(0).put(new byte[20]).put(hello), r));
        assertEquals(5, r[0].getInt(0));
        assertEquals(0, irp(file, 3, 0, le(32).putInt(100).putLong(0).put(new byte[20]), r));
        assertEquals("hello", new String(r[0].array(), r[0].arrayOffset() + 4, r[0].getInt(0), StandardCharsets.US_ASCII));
        assertEquals(0, irp(file, 2, 0, le(32).put(new byte[32]), r));
        assertEquals(0xC0000035, create("\\a.txt", 0x0016019f, 2, 0x44, r));
        assertEquals(0xC000000F, create("\\none.txt", 0x00120089, 1, 0, r));
        assertEquals(0xC0000022, create("\\..\\outside.txt", 0x0016019f, 2, 0x44, r));
        assertFalse(new File(dir, "downloads/outside.txt").exists());
        /* the write at offset 0 is offered to the page once the file rests (FileTransfer) */
        for (int i = 0; i < 100 && !scripts.toString().contains("W.NewFileRefresh"); i++) {
            Thread.sleep(100);
        }
        assertTrue(scripts.toString().contains("W.NewFileRefresh(\"" + Base64.getEncoder().encodeToString(
                "downloads/user_tab/a.txt".getBytes(StandardCharsets.UTF_8)) + "\");"), scripts.toString());
        assertEquals(0, create("\\a.txt", 0x0016019f, 5, 0x44, r));
        assertEquals(0, new File(download, "a.txt").length());

        /* directory listing: FileDirectoryInformation (xrdp) and FileBothDirectoryInformation, one entry each */
        Files.write(new File(download, "b.bin").toPath(), new byte[300]);
        assertEquals(0, create("\\", 0x00100081, 1, 0x21, r));
        int folder = r[0].getInt(0);
        byte[] pattern = "\\*\0".getBytes(StandardCharsets.UTF_16LE);
        List<String> names = new ArrayList<String>();
        int status = irp(folder, 0x0C, 1, le(32 + pattern.length).putInt(1).put((byte) 1).putInt(pattern.length).put(new byte[23]).put(pattern), r);
        while (status == 0) {
            names.add(new String(r[0].array(), r[0].arrayOffset() + 4 + 64, r[0].getInt(4 + 60), StandardCharsets.UTF_16LE));
            status = irp(folder, 0x0C, 1, le(32).putInt(1).put((byte) 0).putInt(0).put(new byte[23]), r);
        }
        assertEquals(0x80000006, status);
        names.sort(null);
        assertEquals(Arrays.asList("a.txt", "b.bin"), names);
        assertEquals(0, irp(folder, 0x0C, 1, le(32 + pattern.length).putInt(3).put((byte) 1).putInt(pattern.length).put(new byte[23]).put(pattern), r));
        int length = r[0].getInt(4 + 60);
        String name = new String(r[0].array(), r[0].arrayOffset() + 4 + 93, length - 2, StandardCharsets.UTF_16LE);
        assertTrue(name.equals("a.txt") || name.equals("b.bin"), name);
        assertEquals(4 + 93 + length + 1, r[0].limit());

        /* query information, then delete as xrdp does: open for DELETE, FileDispositionInformation without a buffer, close */
        assertEquals(0, create("\\b.bin", 0x00100080, 1, 0, r));
        int b = r[0].getInt(0);
        assertEquals(0, irp(b, 5, 0, le(32).putInt(5).putInt(22).put(new byte[24]), r));
        assertEquals(22, r[0].getInt(0));
        assertEquals(300, r[0].getLong(12));
        assertEquals(0, irp(b, 6, 0, le(32).putInt(13).putInt(0).put(new byte[24]), r));
        assertEquals(0, irp(b, 2, 0, le(32).put(new byte[32]), r));
        assertFalse(new File(download, "b.bin").exists());
        assertTrue(scripts.toString().contains("W.FileDeleteRefresh();"));

        /* a delete cancelled before the close keeps the file; a rename onto a folder fails */
        assertEquals(0, create("\\a.txt", 0x00100080, 1, 0, r));
        int a = r[0].getInt(0);
        assertEquals(0, irp(a, 6, 0, le(33).putInt(13).putInt(1).put(new byte[24]).put((byte) 1), r));
        assertEquals(0, irp(a, 6, 0, le(33).putInt(13).putInt(1).put(new byte[24]).put((byte) 0), r));
        assertTrue(new File(download, "sub").mkdir());
        byte[] to = "\\sub".getBytes(StandardCharsets.UTF_16LE);
        assertEquals(0xC0000022, irp(a, 6, 0, le(38 + to.length).putInt(10).putInt(6 + to.length).put(new byte[26]).putInt(to.length).put(to), r));
        assertEquals(0, irp(a, 2, 0, le(32).put(new byte[32]), r));
        assertTrue(new File(download, "a.txt").exists());

        /* the layout switch: the helper's magic name switches the page's layout and is refused */
        assertEquals(0xC0000022, create("\\send" + state.settings.pathMarker + "data409", 0x00120089, 1, 0, r));
        assertTrue(scripts.toString().contains("W.actKeySet(\"en-US\");"), scripts.toString());
    }
}
