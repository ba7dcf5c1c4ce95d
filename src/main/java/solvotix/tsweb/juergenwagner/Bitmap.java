package solvotix.tsweb.juergenwagner;

/**
 * RDP bitmap decoding for slow-path Bitmap Update PDUs (MS-RDPBCGR 2.2.9.1.1.3.1.2):
 * the Interleaved RLE codec (2.2.9.1.1.3.1.2.4, pseudo-code in 3.1.9) for 8, 15, 16 and 24 bpp,
 * and raw bottom-up bitmaps. Results are width*height pixels, top-down, 0x00RRGGBB.
 */
public final class Bitmap {

    private static final int[] GREY_PALETTE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            GREY_PALETTE[i] = i * 0x010101;
        }
    }

    private Bitmap() {
    }

    /** Decodes an RLE_BITMAP_STREAM (without TS_CD_HEADER) of {@code length} bytes at {@code offset}. */
    public static int[] decompress(byte[] data, int offset, int length, int width, int height,
                                   int bitsPerPixel, int[] palette) {
        int bpp = bytesPerPixel(bitsPerPixel);
        if (bitsPerPixel == 32) {
            throw new IllegalArgumentException("interleaved RLE does not support 32 bpp");
        }
        int white = bitsPerPixel == 8 ? 0xFF : bitsPerPixel == 15 ? 0x7FFF : bitsPerPixel == 16 ? 0xFFFF : 0xFFFFFF;
        int[] raw = new int[width * height];
        int src = offset;
        int end = offset + length;
        if (offset < 0 || length < 0 || end > data.length) {
            throw new IllegalArgumentException("source range out of bounds");
        }
        int dst = 0;
        int fg = white;
        boolean firstLine = true;
        boolean insertFg = false;
        while (src < end) {
            if (firstLine && dst >= width) {
                firstLine = false;
                insertFg = false;
            }
            int hdr = data[src] & 0xFF;
            int code = (hdr & 0xC0) != 0xC0 ? hdr >> 5 : (hdr & 0xF0) == 0xF0 ? hdr : hdr >> 4;
            int run;
            int pos = src + 1;
            switch (code) {
                case 0x0: case 0x1: case 0x3: case 0x4:
                    run = hdr & 0x1F;
                    if (run == 0) {
                        run = u8(data, pos++, end) + 32;
                    }
                    break;
                case 0x2:
                    run = hdr & 0x1F;
                    run = run == 0 ? u8(data, pos++, end) + 1 : run * 8;
                    break;
                case 0xC: case 0xE:
                    run = hdr & 0x0F;
                    if (run == 0) {
                        run = u8(data, pos++, end) + 16;
                    }
                    break;
                case 0xD:
                    run = hdr & 0x0F;
                    run = run == 0 ? u8(data, pos++, end) + 1 : run * 8;
                    break;
                case 0xF0: case 0xF1: case 0xF2: case 0xF3: case 0xF4: case 0xF6: case 0xF7: case 0xF8:
                    run = u8(data, pos, end) | u8(data, pos + 1, end) << 8;
                    pos += 2;
                    break;
                case 0xF9: case 0xFA:
                    run = 8;
                    break;
                case 0xFD: case 0xFE:
                    run = 1;
                    break;
                default:
                    throw new IllegalArgumentException("invalid RLE order 0x" + Integer.toHexString(hdr));
            }
            src = pos;
            if (code == 0x0 || code == 0xF0) {
                check(dst + run, raw.length);
                if (insertFg && run > 0) {
                    raw[dst] = firstLine ? fg : raw[dst - width] ^ fg;
                    dst++;
                    run--;
                }
                for (; run > 0; run--, dst++) {
                    raw[dst] = firstLine ? 0 : raw[dst - width];
                }
                insertFg = true;
                continue;
            }
            insertFg = false;
            switch (code) {
                case 0xC: case 0xF6: case 0xD: case 0xF7:
                    fg = pixel(data, src, bpp, end);
                    src += bpp;
                    break;
                default:
                    break;
            }
            switch (code) {
                case 0x1: case 0xF1: case 0xC: case 0xF6:
                    check(dst + run, raw.length);
                    for (; run > 0; run--, dst++) {
                        raw[dst] = firstLine ? fg : raw[dst - width] ^ fg;
                    }
                    break;
                case 0xE: case 0xF8: {
                    int a = pixel(data, src, bpp, end);
                    int b = pixel(data, src + bpp, bpp, end);
                    src += 2 * bpp;
                    check(dst + 2 * run, raw.length);
                    for (; run > 0; run--) {
                        raw[dst++] = a;
                        raw[dst++] = b;
                    }
                    break;
                }
                case 0x3: case 0xF3: {
                    int a = pixel(data, src, bpp, end);
                    src += bpp;
                    check(dst + run, raw.length);
                    for (; run > 0; run--) {
                        raw[dst++] = a;
                    }
                    break;
                }
                case 0x4: case 0xF4:
                    check(dst + run, raw.length);
                    for (; run > 0; run--, src += bpp) {
                        raw[dst++] = pixel(data, src, bpp, end);
                    }
                    break;
                case 0x2: case 0xF2: case 0xD: case 0xF7:
                    check(dst + run, raw.length);
                    while (run > 0) {
                        int n = Math.min(run, 8);
                        dst = fgbg(raw, dst, width, u8(data, src++, end), fg, n, firstLine);
                        run -= n;
                    }
                    break;
                case 0xF9: case 0xFA:
                    check(dst + 8, raw.length);
                    dst = fgbg(raw, dst, width, code == 0xF9 ? 0x03 : 0x05, fg, 8, firstLine);
                    break;
                default:
                    check(dst + 1, raw.length);
                    raw[dst++] = code == 0xFD ? white : 0;
                    break;
            }
        }
        return toRgb(raw, width, height, bitsPerPixel, palette);
    }

    /** Decodes a raw bitmap: bottom-up scanlines, each padded to a multiple of 4 bytes; 8, 15, 16, 24 or 32 bpp. */
    public static int[] uncompressed(byte[] data, int offset, int width, int height, int bitsPerPixel, int[] palette) {
        int bpp = bytesPerPixel(bitsPerPixel);
        int stride = (width * bpp + 3) & ~3;
        int end = offset + stride * height;
        if (offset < 0 || end > data.length) {
            throw new IllegalArgumentException("bitmap data too short");
        }
        int[] raw = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = offset + y * stride;
            for (int x = 0; x < width; x++) {
                raw[y * width + x] = pixel(data, row + x * bpp, Math.min(bpp, 3), end);
            }
        }
        return toRgb(raw, width, height, bitsPerPixel, palette);
    }

    private static int fgbg(int[] raw, int dst, int width, int mask, int fg, int count, boolean firstLine) {
        for (int bit = 0; bit < count; bit++, dst++) {
            boolean set = (mask & (1 << bit)) != 0;
            if (firstLine) {
                raw[dst] = set ? fg : 0;
            } else {
                raw[dst] = set ? raw[dst - width] ^ fg : raw[dst - width];
            }
        }
        return dst;
    }

    private static int[] toRgb(int[] raw, int width, int height, int bitsPerPixel, int[] palette) {
        int[] pal = palette != null ? palette : GREY_PALETTE;
        int[] out = new int[raw.length];
        for (int y = 0; y < height; y++) {
            int from = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int v = raw[from + x];
                int rgb;
                if (bitsPerPixel == 8) {
                    rgb = pal[v & 0xFF] & 0xFFFFFF;
                } else if (bitsPerPixel == 15) {
                    rgb = expand5(v >> 10) << 16 | expand5(v >> 5) << 8 | expand5(v);
                } else if (bitsPerPixel == 16) {
                    int g = (v >> 5) & 0x3F;
                    rgb = expand5(v >> 11) << 16 | (g << 2 | g >> 4) << 8 | expand5(v);
                } else {
                    rgb = v & 0xFFFFFF;
                }
                out[y * width + x] = rgb;
            }
        }
        return out;
    }

    private static int expand5(int v) {
        v &= 0x1F;
        return v << 3 | v >> 2;
    }

    private static int bytesPerPixel(int bitsPerPixel) {
        switch (bitsPerPixel) {
            case 8: return 1;
            case 15: case 16: return 2;
            case 24: return 3;
            case 32: return 4;
            default: throw new IllegalArgumentException("unsupported color depth " + bitsPerPixel);
        }
    }

    private static int pixel(byte[] data, int pos, int bpp, int end) {
        int v = 0;
        for (int i = 0; i < bpp; i++) {
            v |= u8(data, pos + i, end) << (8 * i);
        }
        return v;
    }

    private static int u8(byte[] data, int pos, int end) {
        if (pos >= end) {
            throw new IllegalArgumentException("truncated RLE bitmap stream");
        }
        return data[pos] & 0xFF;
    }

    private static void check(int dst, int size) {
        if (dst > size) {
            throw new IllegalArgumentException("RLE bitmap stream overflows " + size + " pixels");
        }
    }
}
