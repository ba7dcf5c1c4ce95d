package solvotix.tsweb.juergenwagner;

import java.awt.image.BufferedImage;

public class BackingStore {

    public BufferedImage image;

    public BackingStore(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public BufferedImage getRegion(int x, int y, int w, int h) {
        return this.image.getSubimage(x, y, w, h);
    }
}
