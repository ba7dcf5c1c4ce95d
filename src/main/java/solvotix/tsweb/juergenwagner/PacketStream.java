package solvotix.tsweb.juergenwagner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketStream {

    public final ByteBuffer buffer;

    public PacketStream(byte[] data) {
        this.buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void writeInt(int value) {
        this.buffer.putInt(value);
    }

    // rdesktop's out_uint8: the drive's replies use it where their layouts have a byte
    public void writeByte(int value) {
        this.buffer.put((byte) value);
    }

    public void writeString(String s, int len) {
        for (int i = 0; i < len + 2; i += 2) {
            char c = (i / 2 < s.length()) ? s.charAt(i / 2) : 0;
            this.buffer.put((byte) c);
            if (i + 1 < len + 2) {
                this.buffer.put((byte) (c >> 8));
            }
        }
    }

    public void skip(int n) {
        this.buffer.position(this.buffer.position() + n);
    }

    public int readInt() {
        return this.buffer.getInt();
    }
}
