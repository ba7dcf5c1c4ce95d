package solvotix.tsweb.juergenwagner;

import java.awt.image.BufferedImage;

public class BackingStore {

    public BufferedImage stream;

    public BackingStore(int width, int height) {
        this.stream = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public BufferedImage getRegion(int x, int y, int w, int h) {
        return this.stream.getSubimage(x, y, w, h);
    }
}
