package com.dramerio.io;

import com.dramerio.exceptions.ReadException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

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
}
