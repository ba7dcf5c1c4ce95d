package solvotix.tsweb.juergenwagner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class BitmapTest {

    /** Pixel symbols: K black, W white, A/B/C colors, F foreground, X = A^F, Y = W^F (XOR on raw pixel values). */
    private static final String SYMBOLS = "KWABCFXY";

    private record Depth(int bits, int bytes, int[] raw, int[] rgb, int[] palette) {
        @Override
        public String toString() {
            return bits + " bpp";
        }
    }

    private static int[] rgb(int c) {
        return new int[] {0, 0xFFFFFF, 0xFF0000, 0x00FF00, c, 0x0000FF, 0xFF00FF, 0xFFFF00};
    }

    private static Depth depth8() {
        int[] palette = new int[256];
        int[] raw = {0x00, 0xFF, 0x01, 0x02, 0x80, 0x04, 0x05, 0xFB};
        int[] rgb = rgb(0x123456);
        for (int i = 0; i < raw.length; i++) {
            palette[raw[i]] = rgb[i];
        }
        return new Depth(8, 1, raw, rgb, palette);
    }

    static Stream<Depth> depths() {
        return Stream.of(depth8(),
            new Depth(15, 2, new int[] {0, 0x7FFF, 0x7C00, 0x03E0, 0x4210, 0x001F, 0x7C1F, 0x7FE0}, rgb(0x848484), null),
            new Depth(16, 2, new int[] {0, 0xFFFF, 0xF800, 0x07E0, 0x8410, 0x001F, 0xF81F, 0xFFE0}, rgb(0x848284), null),
            new Depth(24, 3, new int[] {0, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x123456, 0x0000FF, 0xFF00FF, 0xFFFF00},
                rgb(0x123456), null));
    }

    static Stream<Depth> rawDepths() {
        return Stream.concat(depths(), Stream.of(new Depth(32, 4,
            new int[] {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0x0000FF00, 0x80123456, 0xFF0000FF, 0, 0}, rgb(0x123456), null)));
    }

    /** Integers are order/length bytes, characters are pixels written in the depth's little-endian format. */
    private static byte[] bytes(Depth d, Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Character c) {
                int v = d.raw[SYMBOLS.indexOf(c)];
                for (int i = 0; i < d.bytes; i++) {
                    out.write(v >>> (8 * i));
                }
            } else {
                out.write((Integer) p);
            }
        }
        return out.toByteArray();
    }

    /** Expected output, rows spelled top-down. */
    private static int[] pixels(Depth d, String... rows) {
        String all = String.join("", rows);
        int[] out = new int[all.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = d.rgb[SYMBOLS.indexOf(all.charAt(i))];
        }
        return out;
    }

    /** Decodes the stream embedded between junk bytes, so offset and length are honoured. */
    private static int[] decode(Depth d, int width, int height, Object... parts) {
        byte[] rle = bytes(d, parts);
        byte[] data = new byte[rle.length + 3];
        data[0] = (byte) 0xFD;
        data[1] = (byte) 0xFD;
        data[data.length - 1] = (byte) 0xFE;
        System.arraycopy(rle, 0, data, 2, rle.length);
        return Bitmap.decompress(data, 2, rle.length, width, height, d.bits, d.palette);
    }

    @ParameterizedTest
    @MethodSource("depths")
    void backgroundAndForegroundRuns(Depth d) {
        int[] got = decode(d, 4, 3,
            0x01, 0x02, 0x21,          // first line: BG 1, BG 2 (inserts white FG pel), FG 1
            0x01, 0x01, 0x02,          // BG runs copying the row below, inserted pels XOR white
            0xC1, 'F', 0x21, 0x22);    // LITE_SET_FG_FG_RUN and FG runs: previous row XOR F
        assertArrayEquals(pixels(d, "FFYY", "KKWW", "KWKW"), got);
    }

    @ParameterizedTest
    @MethodSource("depths")
    void colorDitherAndMegaMegaOrders(Depth d) {
        int[] got = decode(d, 4, 5,
            0x62, 'A', 0x82, 'B', 'C',                            // COLOR_RUN 2, COLOR_IMAGE 2
            0xE1, 'A', 'B', 0xFD, 0xFE,                           // LITE_DITHERED_RUN 1, WHITE, BLACK
            0xF4, 0x01, 0x00, 'C', 0xF3, 0x02, 0x00, 'A', 0xFE,   // MEGA_MEGA_COLOR_IMAGE, MEGA_MEGA_COLOR_RUN
            0xF0, 0x01, 0x00, 0xF6, 0x01, 0x00, 'F',              // MEGA_MEGA_BG_RUN, MEGA_MEGA_SET_FG_RUN
            0xF1, 0x01, 0x00, 0xF0, 0x01, 0x00,                   // MEGA_MEGA_FG_RUN, MEGA_MEGA_BG_RUN
            0xF8, 0x02, 0x00, 'B', 'A');                          // MEGA_MEGA_DITHERED_RUN 2 pairs
        assertArrayEquals(pixels(d, "BABA", "CXXK", "CAAK", "ABWK", "AABC"), got);
    }

    @ParameterizedTest
    @MethodSource("depths")
    void fgBgImagesAndSpecialOrders(Depth d) {
        int[] got = decode(d, 8, 5,
            0x40, 0x03, 0x35, 0xD0, 0x03, 'F', 0x0E,               // first line: FGBG 4 (white), SET_FG_FGBG 4
            0x41, 0x81,                                           // FGBG 8, mask LSB first
            0xF9,                                                 // SPECIAL_FGBG_1 (0x03)
            0xFA,                                                 // SPECIAL_FGBG_2 (0x05)
            0xF2, 0x05, 0x00, 0x1F, 0xF7, 0x03, 0x00, 'A', 0x02);  // MEGA_MEGA_FGBG_IMAGE, MEGA_MEGA_SET_FGBG_IMAGE
        assertArrayEquals(pixels(d, "WKWFFFXK", "YFYKKFFK", "WFWKKFFK", "YKWKKFFK", "WKWKKFFF"), got);
    }

    @ParameterizedTest
    @MethodSource("depths")
    void extendedRunLengths(Depth d) {
        int[] got = decode(d, 16, 6,
            0x60, 0x00, 'A',              // COLOR_RUN 0 + 32
            0xC0, 0x00, 'F',              // LITE_SET_FG_FG_RUN 0 + 16
            0xE0, 0x00, 'A', 'K',         // LITE_DITHERED_RUN 16 pairs
            0x40, 0x0F, 0x0F, 0xF0);      // FGBG_IMAGE 15 + 1 with two mask bytes
        assertArrayEquals(pixels(d, "XFXFAKAKAKAKXFXF", "AKAKAKAKAKAKAKAK", "AKAKAKAKAKAKAKAK",
            "XXXXXXXXXXXXXXXX", "AAAAAAAAAAAAAAAA", "AAAAAAAAAAAAAAAA"), got);
    }

    @ParameterizedTest
    @MethodSource("rawDepths")
    void uncompressedRowsArePaddedAndBottomUp(Depth d) {
        byte[] row0 = bytes(d, 'A', 'B', 'C');
        byte[] row1 = bytes(d, 'W', 'K', 'F');
        int stride = (row0.length + 3) & ~3;
        byte[] data = new byte[1 + 2 * stride];
        System.arraycopy(row0, 0, data, 1, row0.length);
        System.arraycopy(row1, 0, data, 1 + stride, row1.length);
        for (int i = row0.length; i < stride; i++) {
            data[1 + i] = (byte) 0x99;
        }
        assertArrayEquals(pixels(d, "WKF", "ABC"), Bitmap.uncompressed(data, 1, 3, 2, d.bits, d.palette));
    }

    @Test
    void defaultPaletteAndMalformedInput() {
        assertArrayEquals(new int[] {0, 0x808080, 0xFFFFFF},
            Bitmap.uncompressed(new byte[] {0, (byte) 0x80, (byte) 0xFF, 0}, 0, 3, 1, 8, null));
        byte[] overflow = {0x63, 0x11};
        assertThrows(IllegalArgumentException.class, () -> Bitmap.decompress(overflow, 0, 2, 2, 1, 8, null));
        byte[] truncated = {0x62, 0x11, 0x22};
        assertThrows(IllegalArgumentException.class, () -> Bitmap.decompress(truncated, 0, 2, 4, 1, 16, null));
        byte[] undefined = {(byte) 0xA0};
        assertThrows(IllegalArgumentException.class, () -> Bitmap.decompress(undefined, 0, 1, 4, 1, 8, null));
        assertThrows(IllegalArgumentException.class, () -> Bitmap.decompress(undefined, 0, 1, 4, 1, 32, null));
    }
}
