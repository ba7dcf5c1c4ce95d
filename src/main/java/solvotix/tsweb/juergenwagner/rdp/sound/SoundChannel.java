package solvotix.tsweb.juergenwagner.rdp.sound;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import solvotix.tsweb.juergenwagner.RemoteCanvasSession;
import solvotix.tsweb.juergenwagner.SessionState;
import solvotix.tsweb.juergenwagner.rdp.VirtualChannel;

/*
 * The rdpsnd channel (MS-RDPEA): the client takes the host's PCM formats, answers the training, and hands each wave
 * (WaveInfo and Wave, or Wave2) to the canvas's playSound, then confirms it.
 */
public class SoundChannel extends VirtualChannel {

    static final int SNDC_CLOSE = 1, SNDC_WAVE = 2, SNDC_WAVECONFIRM = 5, SNDC_TRAINING = 6, SNDC_FORMATS = 7,
            SNDC_QUALITYMODE = 12, SNDC_WAVE2 = 13;

    private final SessionState state;
    /* the client's formats as playSound gets them: rate * 100 + channels * 10 + bytes per sample (4410022) */
    int[] formats = new int[0];
    /* a WaveInfo PDU waiting for its Wave PDU: its timestamp, format, block, and the first four bytes of the sound */
    private byte[] waveStart;
    private int waveTime, waveFormat, waveBlock;

    public SoundChannel(SessionState state) {
        super("rdpsnd");
        this.state = state;
    }

    public void receive(byte[] message) throws IOException {
        if (waveStart != null) {
            /* the Wave PDU: four bytes of padding where the WaveInfo's data goes */
            System.arraycopy(waveStart, 0, message, 0, Math.min(4, message.length));
            waveStart = null;
            play(waveTime, waveFormat, waveBlock, message);
            return;
        }
        ByteBuffer in = wrap(message);
        int type = in.get() & 0xff;
        in.get();
        int bodySize = in.getShort() & 0xffff;
        in.limit(Math.min(in.capacity(), 4 + bodySize));
        if (type == SNDC_FORMATS) {
            in.position(in.position() + 14);
            int count = in.getShort() & 0xffff;
            in.get();
            int version = in.getShort() & 0xffff;
            in.get();
            ByteBuffer list = buffer(18 * count);
            int[] chosen = new int[count];
            int n = 0;
            for (int i = 0; i < count && in.remaining() >= 18; i++) {
                int tag = in.getShort() & 0xffff;
                int channels = in.getShort() & 0xffff;
                int rate = in.getInt();
                int average = in.getInt();
                int align = in.getShort() & 0xffff;
                int bits = in.getShort() & 0xffff;
                in.position(Math.min(in.limit(), in.position() + 2 + (in.getShort(in.position()) & 0xffff)));
                if (tag == 1 && (channels == 1 || channels == 2) && (bits == 8 || bits == 16)) {
                    list.putShort((short) tag).putShort((short) channels).putInt(rate).putInt(average)
                            .putShort((short) align).putShort((short) bits).putShort((short) 0);
                    chosen[n++] = rate * 100 + channels * 10 + bits / 8;
                }
            }
            formats = Arrays.copyOf(chosen, n);
            System.out.println("RDP sound: " + n + " of " + count + " formats taken (PCM)");
            ByteBuffer reply = header(SNDC_FORMATS, 20 + list.position());
            reply.putInt(1 /* TSSNDCAPS_ALIVE */).putInt(0).putInt(0).putShort((short) 0).putShort((short) n).put((byte) 0)
                    .putShort((short) 6).put((byte) 0).put(list.array(), 0, list.position());
            send(reply);
            if (version >= 6) {
                send(header(SNDC_QUALITYMODE, 4).putShort((short) 2 /* HIGH_QUALITY */).putShort((short) 0));
            }
        } else if (type == SNDC_TRAINING) {
            int time = in.getShort() & 0xffff;
            int packSize = in.getShort() & 0xffff;
            send(header(SNDC_TRAINING, 4).putShort((short) time).putShort((short) packSize));
        } else if (type == SNDC_WAVE) {
            waveTime = in.getShort() & 0xffff;
            waveFormat = in.getShort() & 0xffff;
            waveBlock = in.get() & 0xff;
            in.position(in.position() + 3);
            waveStart = new byte[4];
            in.get(waveStart);
        } else if (type == SNDC_WAVE2) {
            int time = in.getShort() & 0xffff;
            int format = in.getShort() & 0xffff;
            int block = in.get() & 0xff;
            in.position(in.position() + 7);
            play(time, format, block, Arrays.copyOfRange(message, in.position(), in.limit()));
        }
    }

    /* the sound to the page, then the Wave Confirm PDU */
    private void play(int time, int format, int block, byte[] data) throws IOException {
        if (format < formats.length && data.length > 0 && state.canvas instanceof RemoteCanvasSession) {
            ((RemoteCanvasSession) state.canvas).playSound(data, data.length, formats[format]);
        }
        send(header(SNDC_WAVECONFIRM, 4).putShort((short) time).put((byte) block).put((byte) 0));
    }

    /* SNDPROLOG: msgType, bPad, BodySize */
    private static ByteBuffer header(int type, int bodySize) {
        return buffer(4 + bodySize).put((byte) type).put((byte) 0).putShort((short) bodySize);
    }
}
