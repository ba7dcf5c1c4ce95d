package com.dramerio.vpn;

import com.dramerio.raster.RasterWindow;

import java.awt.image.BufferedImage;

import solvotix.tsweb.juergenwagner.RemoteCanvasSession;

/* The remote cursor shape, shown by the page as its cursor (slot 0). */
public class VncCursor extends RasterWindow {

    private final RemoteCanvasSession canvas;

    public VncCursor(RemoteCanvasSession canvas) {
        super(0, 0, 0, 0);
        this.canvas = canvas;
    }

    protected void onUpdate(int[] pixels, int x, int y, int width, int height, String serialId) {
        /* an empty cursor becomes one transparent pixel */
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
        if (width > 0 && height > 0) {
            image.setRGB(0, 0, width, height, pixels, 0, width);
        }
        canvas.drawCursor(image, 0, image.getWidth(), image.getHeight(), 0, x, y);
        canvas.selectCursor(0);
    }
}
