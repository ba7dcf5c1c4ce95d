package com.dramerio.vpn;

import com.dramerio.protocol.message.PixelFormatMessage;
import com.dramerio.protocol.message.geometry.Rectangle;
import com.dramerio.raster.RasterBuffer;
import com.dramerio.raster.RasterWindow;

/* The VNC framebuffer: the pixels are the canvas backing image's own int array. */
public class VncFramebuffer extends RasterBuffer {

    public VncFramebuffer(RasterWindow cursor) {
        this.window = cursor;
    }

    public void attach(int[] data, int width, int height, PixelFormatMessage format) {
        init(null, width, height, format);
        pixels = data;
    }

    /* Raw pixel data of one rectangle, as read from the stream. */
    public void decode(byte[] in, int offset, int length, Rectangle rect) {
        putBytes(in, rect.x, rect.y, rect.width, rect.height);
    }
}
