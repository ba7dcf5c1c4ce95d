package solvotix.tsweb.juergenwagner;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;

/* The server's screen updates, slow path or fast path, drawn into the canvas: bitmaps, palette, pointers. */
final class RdpUpdates {

    /* the slot of the invisible pointer, past the pointer cache */
    static final int HIDDEN_SLOT = RdpConnection.POINTER_CACHE;

    private final RemoteCanvasSession canvas;
    private int[] palette = new int[256];
    private boolean hiddenDrawn;
    private RdpBuffer fragments;

    RdpUpdates(RemoteCanvasSession canvas) {
        this.canvas = canvas;
    }

    /*
     * TS_UPDATE_BITMAP_DATA / TS_UPDATE_PALETTE_DATA from updateType on; orders and synchronize are ignored.
     * In native mode the page draws them: they go to it as they came (see forward).
     */
    void update(RdpBuffer r) throws IOException {
        int start = r.pos;
        int type = r.u16();
        if (canvas.nativeApi && (type == 1 || type == 2)) {
            forward(type, Arrays.copyOfRange(r.data, start, r.end));
            if (type == 2) {
                palette(r); /* still needed for the pointers */
            }
        } else if (type == 1) {
            bitmaps(r);
        } else if (type == 2) {
            palette(r);
        }
    }

    /* slow-path pointer update PDU */
    void pointer(RdpBuffer r) throws IOException {
        int type = r.u16();
        r.u16();
        if (type == 1) {
            systemPointer(r.u32() != 0);
        } else if (type == 6) {
            colourPointer(r, 24);
        } else if (type == 7) {
            canvas.selectCursor(r.u16());
        } else if (type == 8) {
            colourPointer(r, r.u16());
        }
    }

    /* the updates of a fast-path update PDU, fragmented ones put together */
    void fastPath(RdpBuffer r) throws IOException {
        while (r.remaining() >= 3) {
            int header = r.u8();
            if ((header & 0x80) != 0) {
                r.u8();
            }
            int size = r.u16();
            int start = r.pos;
            r.skip(size);
            int fragmentation = header >> 4 & 3;
            if (fragmentation == 0) {
                fastPathUpdate(header & 15, new RdpBuffer(r.data, start, start + size));
                continue;
            }
            if (fragmentation == 2) {
                fragments = new RdpBuffer(size * 4);
            }
            if (fragments != null) {
                fragments.put(Arrays.copyOfRange(r.data, start, start + size));
                if (fragmentation == 1) {
                    RdpBuffer whole = new RdpBuffer(fragments.data, 0, fragments.end);
                    fragments = null;
                    fastPathUpdate(header & 15, whole);
                }
            }
        }
    }

    private void fastPathUpdate(int code, RdpBuffer b) throws IOException {
        switch (code) {
            case 1:
            case 2:
                update(b);
                break;
            case 5:
            case 6:
                systemPointer(code == 6);
                break;
            case 9:
                colourPointer(b, 24);
                break;
            case 10:
                canvas.selectCursor(b.u16());
                break;
            case 11:
                colourPointer(b, b.u16());
                break;
            default:
                break;
        }
    }

    private void bitmaps(RdpBuffer r) throws IOException {
        int count = r.u16();
        for (int i = 0; i < count; i++) {
            int left = r.u16(), top = r.u16(), right = r.u16(), bottom = r.u16();
            int width = r.u16(), height = r.u16(), bpp = r.u16(), flags = r.u16(), length = r.u16();
            int start = r.pos;
            r.skip(length);
            try {
                int[] pixels;
                if ((flags & 1) != 0) {
                    int header = (flags & 0x400) == 0 ? 8 : 0;
                    pixels = Bitmap.decompress(r.data, start + header, length - header, width, height, bpp, palette);
                } else {
                    pixels = Bitmap.uncompressed(r.data, start, width, height, bpp, palette);
                }
                draw(pixels, width, left, top, Math.min(right - left + 1, width), Math.min(bottom - top + 1, height));
            } catch (RuntimeException e) {
                System.out.println("RDP bitmap " + width + "x" + height + "@" + bpp + " not drawn: " + e);
            }
        }
    }

    /*
     * Native mode: one update, from its updateType to its end, is one frame for the page: the text
     * W.Nset(type,length,z) then the data as a binary frame, a whole zlib stream (z=1) when the session
     * compresses (state.deflater), as received otherwise (z=0); length is the update's own length.
     */
    private void forward(int type, byte[] update) {
        Deflater deflater = canvas.state.deflater;
        byte[] data = deflater != null ? deflate(deflater, update) : update;
        canvas.sendFrame(data, "W.Nset(" + type + "," + update.length + "," + (deflater != null ? 1 : 0) + ");");
    }

    static byte[] deflate(Deflater deflater, byte[] data) {
        deflater.reset();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        return out.toByteArray();
    }

    /* copies the visible part of a decoded bitmap into the backing image and marks it dirty */
    private void draw(int[] pixels, int stride, int left, int top, int width, int height) {
        BufferedImage image = canvas.sink.image;
        int[] screen = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int x0 = Math.max(0, left), y0 = Math.max(0, top);
        int x1 = Math.min(image.getWidth(), left + width), y1 = Math.min(image.getHeight(), top + height);
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        for (int y = y0; y < y1; y++) {
            System.arraycopy(pixels, (y - top) * stride + x0 - left, screen, y * image.getWidth() + x0, x1 - x0);
        }
        canvas.markDirty(x0, y0, x1 - x0, y1 - y0);
    }

    private void palette(RdpBuffer r) throws IOException {
        r.u16();
        int count = Math.min(256, r.u32());
        int[] colours = new int[256];
        for (int i = 0; i < count; i++) {
            colours[i] = r.u8() << 16 | r.u8() << 8 | r.u8();
        }
        palette = colours;
    }

    /* the default arrow, or an invisible pointer */
    private void systemPointer(boolean visible) {
        if (visible) {
            canvas.selectCursor(-1);
            return;
        }
        if (!hiddenDrawn) {
            canvas.drawCursor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), HIDDEN_SLOT, 1, 1, 0, 0, 0);
            hiddenDrawn = true;
        }
        canvas.selectCursor(HIDDEN_SLOT);
    }

    /* TS_COLORPOINTERATTRIBUTE (a new pointer's after its xor bpp): the slot is the cache index */
    private void colourPointer(RdpBuffer r, int bpp) throws IOException {
        int slot = r.u16(), hotX = r.u16(), hotY = r.u16(), width = r.u16(), height = r.u16();
        int andLength = r.u16(), xorLength = r.u16();
        byte[] xor = r.bytes(xorLength);
        byte[] and = r.bytes(andLength);
        if (width == 0 || height == 0) {
            systemPointer(false);
            return;
        }
        canvas.drawCursor(pointerImage(bpp, width, height, xor, and, palette), slot, width, height, 0, hotX, hotY);
        canvas.selectCursor(slot);
    }

    /* xor and and masks, bottom-up, rows padded to 2 bytes, to an ARGB image */
    static BufferedImage pointerImage(int bpp, int width, int height, byte[] xor, byte[] and, int[] palette) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int xorStride = (width * bpp + 15) / 16 * 2;
        int andStride = (width + 15) / 16 * 2;
        boolean alpha = false;
        for (int i = 3; bpp == 32 && i < xor.length; i += 4) {
            alpha |= xor[i] != 0;
        }
        for (int y = 0; y < height; y++) {
            int row = height - 1 - y;
            for (int x = 0; x < width; x++) {
                int rgb = pixel(xor, row * xorStride, x, bpp, palette);
                int andAt = row * andStride + x / 8;
                boolean transparent = andAt < and.length && (and[andAt] >> (7 - x % 8) & 1) != 0;
                int argb;
                int alphaAt = row * xorStride + x * 4 + 3;
                if (alpha) {
                    argb = (alphaAt < xor.length ? xor[alphaAt] & 0xff : 0) << 24 | rgb;
                } else if (!transparent) {
                    argb = 0xff000000 | rgb;
                } else {
                    argb = rgb != 0 ? 0xff000000 : 0; /* an inverting pixel is drawn black */
                }
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    private static int pixel(byte[] d, int rowStart, int x, int bpp, int[] palette) {
        int i;
        switch (bpp) {
            case 1:
                i = rowStart + x / 8;
                return i < d.length && (d[i] >> (7 - x % 8) & 1) != 0 ? 0xffffff : 0;
            case 4:
                i = rowStart + x / 2;
                return i < d.length ? palette[(d[i] >> (x % 2 == 0 ? 4 : 0)) & 15] : 0;
            case 8:
                i = rowStart + x;
                return i < d.length ? palette[d[i] & 0xff] : 0;
            case 15:
            case 16:
                i = rowStart + x * 2;
                if (i + 1 >= d.length) {
                    return 0;
                }
                int v = (d[i] & 0xff) | (d[i + 1] & 0xff) << 8;
                if (bpp == 15) {
                    return (v >> 7 & 0xf8 | v >> 12 & 7) << 16 | (v >> 2 & 0xf8 | v >> 7 & 7) << 8 | (v << 3 & 0xf8 | v >> 2 & 7);
                }
                return (v >> 8 & 0xf8 | v >> 13 & 7) << 16 | (v >> 3 & 0xfc | v >> 9 & 3) << 8 | (v << 3 & 0xf8 | v >> 2 & 7);
            default:
                int n = bpp / 8;
                i = rowStart + x * n;
                return i + 2 < d.length ? (d[i + 2] & 0xff) << 16 | (d[i + 1] & 0xff) << 8 | (d[i] & 0xff) : 0;
        }
    }
}
