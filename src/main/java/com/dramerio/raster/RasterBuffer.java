/*
 * Holds a frame as row-major 0xRRGGBB ints at index row * width + col and writes rectangles into
 * it from raw bytes, ints, palettes or fills, decoding through the current PixelFormat. init must
 * run first to set the size, the format and the zeroed array. Most writers hold the internal lock,
 * which setFormat also takes, so a format swap cannot land mid-rectangle. Window calls lock on the
 * RasterWindow's own lock instead.
 */
package com.dramerio.raster;

import com.dramerio.exceptions.ReadException;
import com.dramerio.protocol.message.geometry.Rectangle;

import java.util.Arrays;

public abstract class RasterBuffer {

    private final Object lock = new Object();

    private int width, height;
    protected int[]                      pixels;
    private PixelFormat                  format;
    protected RasterWindow               window;

    protected final void init(com.dramerio.io.DataReader in, int width, int height, com.dramerio.protocol.message.PixelFormatMessage format) {
        this.width = width;
        this.height = height;
        setFormat(format);
        pixels = new int[width * height];
        Arrays.fill(pixels, 0);
    }
    
    public abstract void decode(byte[] in, int offset, int length, Rectangle rect);
    
    public final void setFormat(com.dramerio.protocol.message.PixelFormatMessage format) {
        synchronized (lock) {
            this.format = new PixelFormat(format);
        }
    }
    
    /**
     * Reads bytesPerPixel bytes per pixel from index 0 of bytes, row by row, so bytes must hold
     * width*height*bytesPerPixel bytes.
     */
    public final void putBytes(byte[] bytes, int x, int y, int width, int height) {
        int     i, sidx = 0;
        for (int row = y; row < (y + height); row++) {
            final int     end = row * this.width + x + width;
            for (i = row * this.width + x; i < end; i++) {
                pixels[i] = readNormalized(bytes, sidx);
                sidx += format.bytesPerPixel;
            }
        }
    }

    /* Returns the number of bytes consumed from the input. */
    public final int putCompactPixels(byte[] bytes, int offset, int x, int y, int width, int height) {
        // Each pixel takes compactBytes bytes, so a 4x2 rectangle at 3 compact bytes consumes 24
        // bytes and returns 24.
        int     i, sidx = offset;
        synchronized (lock) {
            for (int row = y; row < (y + height); row++) {
                final int    end = row * this.width + x + width;
                for (i = row * this.width + x; i < end; i++) {
                    pixels[i] = readCompactPixel(bytes, sidx);
                    sidx += format.compactBytes;
                }
            }
            return sidx - offset;
        }
    }

    public final void putInts(int[] ints, int x, int y, int width, int height) {
        synchronized (lock) {
            int     idx = 0;
            for (int row = y; row < (y + height); row++) {
                final int     end = row * this.width + x + width;
                for (int i = row * this.width + x; i < end; i++) {
                    pixels[i] = ints[idx++];
                }
            }
        }
    }

    /* Returns the number of bytes read from the input. */
    public final int loadPixels(byte[] bytes, int offset, int x, int y, int width, int height) {
        // The count returned is width * height * unpaddedBytes, for example 12 for a 2x2 rectangle
        // of 3-byte pixels; PixelFormat.readPixel may take its fast path here.
        synchronized(lock) {
            int     idx = 0;
            for (int row = y; row < (y + height); row++) {
                final int     end = row * this.width + x + width;
                for (int i = row * this.width + x; i < end; i++) {
                    pixels[i] = format.readPixel(bytes, idx);
                    idx += format.unpaddedBytes;
                }
            }
            return idx;
        }
    }

    /**
     * Fills one row at y from width consecutive RGB byte triples, masking each byte by its channel
     * max and scaling it to 0..255 the way normalize does.
     */
    public final void putRgbTriples(byte[] bytes, int x, int y,int width) {
        int     idx = 0;
        final int     end = (x + y * this.width + (width));
        int     i;
        synchronized (lock) {
            for (i = y * this.width + x; i < end; i++) {
                pixels[i] = ((0xff & ((0xff * (bytes[idx++] & format.redMax)) / format.redMax)) << 16) |
                        ((0xff & ((0xff * (bytes[idx++] & format.greenMax)) / format.greenMax)) << 8) |
                        (0xff & ((0xff * (bytes[idx++] & format.blueMax)) / format.blueMax));
            }
        }
    }

    public final void putIndexed(byte[] input, Rectangle rect, int[] palette, int paletteSize) {
        synchronized(lock) {
            // Two colours means one bit per pixel, most significant bit first, with each row
            // padded to whole bytes; any other size uses one byte per pixel as a palette index.
            if (2 == paletteSize) {
                int     pindex = rect.y * width + rect.x;
                int     bytesPerRow = (rect.width + 7) / 8;
                byte    bits;

                for (int i = 0; i < rect.height; i++) {
                    int     j;
                    for (j = 0; j < rect.width / 8; j++) {
                        bits = input[i * bytesPerRow + j];
                        for (int k = 7; k >= 0; k--) {
                            pixels[pindex++] = palette[(bits >> k) & 1];
                        }
                    }

                    /*
                     * Get any remaining pixels at the end of the row.
                     */
                    for (int k = 7; k >= 8 - rect.width % 8; k--) {
                        // After the full bytes, j indexes the partial byte: for a 10-pixel row
                        // this takes bits 7 and 6 of byte 1, and nothing when the width is a
                        // multiple of 8.
                        pixels[pindex++] = palette[(input[i * bytesPerRow + j] >> k) & 1];
                    }
                    // Skips the part of the frame row outside the rectangle so pindex lands on the
                    // start of the next rectangle row.
                    pindex += width - rect.width;
                }
            } else {
                int     sidx = 0;
                for (int row = rect.y; row < (rect.y + rect.height); row++) {
                    int pidx;
                    for (int col = rect.x; col < (rect.x + rect.width); col++) {
                        pidx = row * width + col;
                        pixels[pidx] = palette[input[sidx++] & 0xff];
                    }
                }
            }
        }
    }

    /**
     * Copies area.width ints per row from srcX, srcY to the area's position, choosing the row
     * order so overlapping rows are read before they are overwritten. srcY is then reused as the
     * stop row: moving rows 5..7 up to 2..4 runs 5, 6, 7 and stops at 8, while moving rows 2..4
     * down to 5..7 runs 4, 3, 2 and stops at 1.
     */
    public final void moveRows(int srcX, int srcY, Rectangle area) {
        int     row, rowStep, dest;
        if (srcY > area.y) {
            row = srcY;
            rowStep = 1;
            srcY = srcY + area.height;
            dest = area.y;
        } else {
            row = srcY + area.height - 1;
            rowStep = -1;
            srcY = srcY - 1;
            dest = area.y + area.height - 1;
        }

        synchronized(lock) {
            for (; row != srcY; row += rowStep, dest += rowStep) {
                System.arraycopy(pixels, row * width + srcX, pixels, dest * width + area.x, area.width);
            }
        }
    }

    public final void fill(int color, Rectangle area) {
        fill(color, area.x, area.y, area.width, area.height);
    }

    public final void fill(int color, int x, int y, int width, int height) {
        synchronized (lock) {
            // end is the start of the row after the last one, so the loop visits height row
            // starts, each this.width apart.
            final int           start = y * this.width + x;
            final int           end = start + (height) * this.width;
            for (int i = start; i < end; i += this.width) {
                Arrays.fill(pixels, i, i + width, color);
            }
        }
    }

    public final int readPixel(com.dramerio.io.DataReader din) throws ReadException {
        return format.readPixel(din);
    }
    
    public final int readUnpaddedPixel(com.dramerio.io.DataReader din) throws ReadException {
        return format.readUnpaddedPixel(din);
    }

    public final PixelFormat getFormat() {
        return this.format;
    }

    public final int readCompactPixel(byte[] buffer, int offset) {
        return format.readCompactPixel(buffer, offset);
    }

    public final int readNormalized(byte[] in, int offset) {
        return format.readNormalized(in, offset);
    }

    public final int getBytesPerPixel() {
        return format.bytesPerPixel;
    }

    public final int getCompactBytes() {
        return format.compactBytes;
    }

    public final int getUnpaddedBytes() {
        return format.unpaddedBytes;
    }

    /**
     * Writes fill into length slots from offset; a length of zero or less writes nothing.
     */
    public static void fillArray(int[] ints, int offset, int length, int fill) {
        while(length-- > 0) {
            ints[offset++] = fill;
        }
    }
    
    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }
    
    /**
     * A subclass must set window first, or this throws NullPointerException; the call takes the
     * window's lock, not the buffer's.
     */
    public final void updateWindow(int[] argb, Rectangle region, String serialId) {
        synchronized(window.getLock()) {
            window.update(argb, region.x, region.y, region.width, region.height, serialId);
        }
    }
    
    public final void moveWindow(Rectangle region) {
        synchronized(window.getLock()) {
            window.setPosition(region.x, region.y);
        }
    }
    
    public final Object getLock() {
        return lock;
    }
}
