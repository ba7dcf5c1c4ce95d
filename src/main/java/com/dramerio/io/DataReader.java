package com.dramerio.io;

import com.dramerio.exceptions.ReadException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DataReader {

    private final DataInputStream in;

    public DataReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public byte[] readBytes(byte[] buf, int offset, int length) throws ReadException {
        try {
            in.readFully(buf, offset, length);
        } catch (IOException e) {
            throw new ReadException(e);
        }
        return buf;
    }

    public int readUInt8() throws ReadException {
        try {
            return in.readUnsignedByte();
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    public int readUInt16() throws ReadException {
        try {
            return in.readUnsignedShort();
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    public int readInt32() throws ReadException {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /* Latin-1 text of the given length, as RFB sends names, reasons and cut text. */
    public String readString(int length) throws ReadException {
        return new String(readBytes(new byte[length], 0, length), StandardCharsets.ISO_8859_1);
    }
}
