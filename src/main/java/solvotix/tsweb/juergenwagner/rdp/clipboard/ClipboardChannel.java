package solvotix.tsweb.juergenwagner.rdp.clipboard;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import solvotix.tsweb.juergenwagner.rdp.VirtualChannel;

/*
 * The cliprdr channel (MS-RDPECLIP): after the handshake the client offers no formats of its own; whenever the host
 * announces text, the text is fetched into the ClipboardState that the page's clipboard request (P) reads.
 */
public class ClipboardChannel extends VirtualChannel {

    static final int MONITOR_READY = 1, FORMAT_LIST = 2, FORMAT_LIST_RESPONSE = 3, FORMAT_DATA_REQUEST = 4,
            FORMAT_DATA_RESPONSE = 5, CLIP_CAPS = 7;
    static final int CF_TEXT = 1, CF_OEMTEXT = 7, CF_UNICODETEXT = 13;
    static final int CB_RESPONSE_OK = 1, CB_RESPONSE_FAIL = 2, CB_USE_LONG_FORMAT_NAMES = 2;

    private final ClipboardState clipboard;
    /* the host's general capability allows long format names */
    private boolean longNames;
    /* the format of the data request under way, 0 for none */
    private int requested;

    public ClipboardChannel(ClipboardState clipboard) {
        super("cliprdr");
        this.clipboard = clipboard;
    }

    public void receive(byte[] message) throws IOException {
        ByteBuffer in = wrap(message);
        int type = in.getShort() & 0xffff;
        int flags = in.getShort() & 0xffff;
        int length = in.getInt();
        in.limit(Math.min(in.capacity(), 8 + length));
        if (type == CLIP_CAPS) {
            int count = in.getShort() & 0xffff;
            in.getShort();
            for (int i = 0; i < count && in.remaining() >= 4; i++) {
                int start = in.position();
                int capType = in.getShort() & 0xffff;
                int capLength = in.getShort() & 0xffff;
                if (capType == 1 && capLength >= 12) {
                    in.getInt();
                    longNames = (in.getInt() & CB_USE_LONG_FORMAT_NAMES) != 0;
                }
                in.position(Math.min(in.limit(), start + Math.max(4, capLength)));
            }
        } else if (type == MONITOR_READY) {
            ByteBuffer caps = header(CLIP_CAPS, 0, 16);
            caps.putShort((short) 1).putShort((short) 0).putShort((short) 1).putShort((short) 12).putInt(2).putInt(CB_USE_LONG_FORMAT_NAMES);
            send(caps);
            send(header(FORMAT_LIST, 0, 0));
        } else if (type == FORMAT_LIST) {
            send(header(FORMAT_LIST_RESPONSE, CB_RESPONSE_OK, 0));
            int text = 0;
            while (in.remaining() >= 4) {
                int id = in.getInt();
                if (longNames) {
                    while (in.remaining() >= 2 && in.getShort() != 0) {
                    }
                } else {
                    in.position(Math.min(in.limit(), in.position() + 32));
                }
                if (id == CF_UNICODETEXT || (text != CF_UNICODETEXT && (id == CF_TEXT || id == CF_OEMTEXT))) {
                    text = id;
                }
            }
            if (text != 0) {
                requested = text;
                send(header(FORMAT_DATA_REQUEST, 0, 4).putInt(text));
            }
        } else if (type == FORMAT_DATA_RESPONSE && requested != 0) {
            String text = "";
            if ((flags & CB_RESPONSE_OK) != 0) {
                byte[] data = new byte[in.remaining()];
                in.get(data);
                text = requested == CF_UNICODETEXT ? new String(data, StandardCharsets.UTF_16LE) : new String(data, StandardCharsets.ISO_8859_1);
                if (text.indexOf('\0') >= 0) {
                    text = text.substring(0, text.indexOf('\0'));
                }
                System.out.println("RDP clipboard: " + text.length() + " characters from the host");
            }
            requested = 0;
            synchronized (clipboard.lock) {
                if (text.length() > 0) {
                    clipboard.clipText = text;
                }
                clipboard.busy = false;
                clipboard.lock.notifyAll();
            }
        } else if (type == FORMAT_DATA_REQUEST) {
            send(header(FORMAT_DATA_RESPONSE, CB_RESPONSE_FAIL, 0)); /* the client announced no formats */
        }
    }

    /* CLIPRDR_HEADER: msgType, msgFlags, dataLen */
    private static ByteBuffer header(int type, int flags, int length) {
        return buffer(8 + length).putShort((short) type).putShort((short) flags).putInt(length);
    }
}
