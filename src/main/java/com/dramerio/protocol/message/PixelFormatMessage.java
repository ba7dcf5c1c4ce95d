package com.dramerio.protocol.message;

public class PixelFormatMessage {

    public byte bitsPerPixel;
    public byte depth;
    public byte bigEndianFlag;
    public byte trueColourFlag;
    public short redMax, greenMax, blueMax;
    public byte redShift, greenShift, blueShift;
}
