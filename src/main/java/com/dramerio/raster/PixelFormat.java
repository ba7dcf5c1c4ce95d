/*
 * Decodes wire-format pixels into 0xRRGGBB ints. The constructor works out how many bytes each
 * pixel takes and the order of byte shifts from the endianness flag. It also sets up a fast path
 * for 32-bit pixels with 24-bit depth and 8-bit channels. The read methods build a raw int from
 * bytes, then normalize scales each channel to 0..255. The full, compact and unpadded readers
 * differ only in how many bytes each pixel takes and where the shifts start.
 */
package com.dramerio.raster;

import com.dramerio.exceptions.ReadException;

public final class PixelFormat {

    private int shiftStart;
    private int compactShiftStart;
    private int shiftStep;
    private byte redShift, greenShift, blueShift;
    
    public final int bytesPerPixel;
    public final int compactBytes;
    public final int unpaddedBytes;

    private final byte[] pixelBuffer;

    public short redMax, greenMax, blueMax;

    private final boolean fastPath;

    public PixelFormat(com.dramerio.protocol.message.PixelFormatMessage format) {
        redShift   = format.redShift;
        greenShift = format.greenShift;
        blueShift  = format.blueShift;
        redMax     = format.redMax;
        greenMax   = format.greenMax;
        blueMax    = format.blueMax;
        
        bytesPerPixel = format.bitsPerPixel / 8;
        
        // Marks every bit any channel can occupy; with maxes of 255 at shifts 16, 8 and 0 this is
        // 0x00ffffff, whose top byte is empty, so a 32-bit pixel fits in three bytes.
        long colourBits  = (redMax << redShift) | (greenMax << greenShift) | (blueMax << blueShift);
        boolean fitsThreeBytes = format.depth <= 24 && 32 == format.bitsPerPixel &&
                ((colourBits & 0xff000000L) == 0L || (colourBits & 0xffL) == 0L);
        
        this.compactBytes  = fitsThreeBytes ? 3 : bytesPerPixel;
        this.unpaddedBytes = 24 == format.depth && 32 == format.bitsPerPixel ? 3 : bytesPerPixel;
        
        this.pixelBuffer = new byte[bytesPerPixel];

        if (0 == format.bigEndianFlag) {
            /* little endian - from least significant octet to most. */
            shiftStart    = 0;
            compactShiftStart = 0;
            shiftStep     = 8;
        } else {
            /* big endian - from most significant octet to least. */
            shiftStart    = format.bitsPerPixel - 8;
            // For 32 bits per pixel and depth 24, the full reader shifts its bytes by 24, 16, 8,
            // 0, while the compact reader starts at 16 and uses 16, 8, 0.
            compactShiftStart = Math.max(0, format.depth - 8);
            shiftStep     = -8;
        }
        
        // Only with this flag does readRaw skip the shift loop and take the three bytes at the
        // offset as red, green and blue, high to low.
        this.fastPath = 4 == bytesPerPixel && 3 == unpaddedBytes &&
                0xff == redMax && 0xff == greenMax && 0xff == blueMax;
    }

    /**
     * Bytes are read into the one shared pixelBuffer, so each call overwrites the last; this path
     * goes through readPacked and never uses the fast path.
     */
    protected final int readPixel(com.dramerio.io.DataReader din) throws ReadException {
        byte[]  bytes = din.readBytes(pixelBuffer, 0, bytesPerPixel);
        return readNormalized(bytes, 0);
    }
    
    protected final int readUnpaddedPixel(com.dramerio.io.DataReader din) throws ReadException {
        byte[] bytes = din.readBytes(pixelBuffer, 0, unpaddedBytes);
        return readPixel(bytes, 0);
    }

    /**
     * Scales each masked channel from 0..max to 0..255 with integer division, for example a 5-bit
     * value 16 with max 31 gives 255*16/31 = 131; the result has no alpha byte.
     */
    private int normalize(int pixel) {
        int     red = 0, green = 0, blue = 0;
        red   = (0xff * ((pixel >> redShift) & redMax)) / redMax;
        green = (0xff * ((pixel >> greenShift) & greenMax)) / greenMax;
        blue  = (0xff * ((pixel >> blueShift) & blueMax)) / blueMax;
        return red << 16 | green << 8 | blue;
    }

    public final void convertPixel(byte[] dest, byte[] buf, int offset) {
        int     pixel = readRaw(buf, offset);

        dest[0] = (byte) ((pixel >> redShift) & redMax);
        dest[1] = (byte) ((pixel >> greenShift) & greenMax);
        dest[2] = (byte) ((pixel >> blueShift) & blueMax);
    }

    public final int readPixel(byte[] buf, int offset) {
        return normalize(readRaw(buf, offset));
    }

    private int readRaw(byte[] buf, int offset) {
        return fastPath?
                ((buf[offset++] & 0xff) << 16) |
                ((buf[offset++] & 0xff) << 8) |
                (buf[offset] & 0xff)
            : readPacked(buf, offset);
    }

    protected final int readNormalized(byte[] buf, int offset) {
        return normalize(readPacked(buf, offset));
    }

    private int readPacked(byte[] buf, int offset) {
        int     shift = shiftStart;
        int     i, step = shiftStep;
        int     pixel;
        pixel = (buf[offset++] & 0xff) << shift;
        for (i = 1; i < bytesPerPixel; i++) {
            shift += step;
            pixel |= (buf[offset++] & 0xff) << shift;
        }
        return pixel;
    }

    protected final int readCompactPixel(byte[] buf, int offset) {
        int     shift = compactShiftStart;
        int     i, step = shiftStep;
        int     pixel;
        pixel = (buf[offset++] & 0xff) << shift;
        for (i = 1; i < compactBytes; i++) {
            shift += step;
            pixel |= (buf[offset++] & 0xff) << shift;
        }
        return normalize(pixel);
    }
}
