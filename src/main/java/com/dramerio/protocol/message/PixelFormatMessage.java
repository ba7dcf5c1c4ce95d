package com.dramerio.protocol.message;

import com.dramerio.exceptions.ReadException;
import com.dramerio.io.DataReader;

import java.io.DataOutputStream;
import java.io.IOException;

public class PixelFormatMessage {

    public byte bitsPerPixel;
    public byte depth;
    public byte bigEndianFlag;
    public byte trueColourFlag;
    public short redMax, greenMax, blueMax;
    public byte redShift, greenShift, blueShift;

    /* 32 bpp, depth 24, little endian, true colour, 0x00RRGGBB. */
    public static PixelFormatMessage trueColour() {
        PixelFormatMessage format = new PixelFormatMessage();
        format.bitsPerPixel = 32;
        format.depth = 24;
        format.trueColourFlag = 1;
        format.redMax = format.greenMax = format.blueMax = 255;
        format.redShift = 16;
        format.greenShift = 8;
        return format;
    }

    public void read(DataReader in) throws ReadException {
        byte[] b = in.readBytes(new byte[16], 0, 16);
        bitsPerPixel = b[0];
        depth = b[1];
        bigEndianFlag = b[2];
        trueColourFlag = b[3];
        redMax = (short) ((b[4] & 0xff) << 8 | b[5] & 0xff);
        greenMax = (short) ((b[6] & 0xff) << 8 | b[7] & 0xff);
        blueMax = (short) ((b[8] & 0xff) << 8 | b[9] & 0xff);
        redShift = b[10];
        greenShift = b[11];
        blueShift = b[12];
    }

    public void write(DataOutputStream out) throws IOException {
        out.write(bitsPerPixel);
        out.write(depth);
        out.write(bigEndianFlag);
        out.write(trueColourFlag);
        out.writeShort(redMax);
        out.writeShort(greenMax);
        out.writeShort(blueMax);
        out.write(redShift);
        out.write(greenShift);
        out.write(blueShift);
        out.write(new byte[3]);
    }
}
