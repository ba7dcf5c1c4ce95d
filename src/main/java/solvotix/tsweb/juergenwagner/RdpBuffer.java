package solvotix.tsweb.juergenwagner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/* A byte buffer for RDP PDUs: little endian unless the method says be (MCS/X.224 fields), growing when written. */
final class RdpBuffer {

    byte[] data;
    int pos;
    int end;

    RdpBuffer(int size) {
        this.data = new byte[size];
    }

    RdpBuffer(byte[] data, int pos, int end) {
        this.data = data;
        this.pos = pos;
        this.end = end;
    }

    int remaining() {
        return end - pos;
    }

    private void need(int n) throws IOException {
        if (pos + n > end) {
            throw new IOException("Truncated RDP PDU (" + n + " bytes wanted, " + remaining() + " left)");
        }
    }

    int u8() throws IOException {
        need(1);
        return data[pos++] & 0xff;
    }

    int u16() throws IOException {
        need(2);
        int v = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        return v;
    }

    int u16be() throws IOException {
        need(2);
        int v = (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
        pos += 2;
        return v;
    }

    int u32() throws IOException {
        return u16() | u16() << 16;
    }

    void skip(int n) throws IOException {
        need(n);
        pos += n;
    }

    byte[] bytes(int n) throws IOException {
        need(n);
        pos += n;
        return Arrays.copyOfRange(data, pos - n, pos);
    }

    private void grow(int n) {
        if (pos + n > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, pos + n));
        }
    }

    RdpBuffer put8(int v) {
        grow(1);
        data[pos++] = (byte) v;
        end = Math.max(end, pos);
        return this;
    }

    RdpBuffer put16(int v) {
        return put8(v).put8(v >> 8);
    }

    RdpBuffer put16be(int v) {
        return put8(v >> 8).put8(v);
    }

    RdpBuffer put32(int v) {
        return put16(v).put16(v >> 16);
    }

    RdpBuffer put(byte[] b) {
        grow(b.length);
        System.arraycopy(b, 0, data, pos, b.length);
        pos += b.length;
        end = Math.max(end, pos);
        return this;
    }

    RdpBuffer zeros(int n) {
        return put(new byte[n]);
    }

    /* UTF-16LE text cut or zero-padded to exactly size bytes */
    RdpBuffer putUnicode(String s, int size) {
        return put(Arrays.copyOf(s.getBytes(StandardCharsets.UTF_16LE), size));
    }

    /* a BER length (MCS Connect Initial) */
    RdpBuffer putBerLength(int length) {
        return length < 0x80 ? put8(length) : put8(0x82).put16be(length);
    }

    /* a PER length (GCC, MCS Send Data) */
    RdpBuffer putPerLength(int length) {
        return length < 0x80 ? put8(length) : put16be(length | 0x8000);
    }

    int perLength() throws IOException {
        int l = u8();
        return (l & 0x80) != 0 ? (l & 0x7f) << 8 | u8() : l;
    }

    /* skips a BER tag and returns its length */
    int berHeader(int tag) throws IOException {
        int t = u8();
        if (tag > 0xff) {
            t = t << 8 | u8();
        }
        if (t != tag) {
            throw new IOException("Unexpected BER tag 0x" + Integer.toHexString(t) + " (0x" + Integer.toHexString(tag) + " expected)");
        }
        int l = u8();
        if ((l & 0x80) != 0) {
            int n = l & 0x7f;
            l = 0;
            while (n-- > 0) {
                l = l << 8 | u8();
            }
        }
        return l;
    }

    byte[] toArray() {
        return Arrays.copyOf(data, end);
    }
}
