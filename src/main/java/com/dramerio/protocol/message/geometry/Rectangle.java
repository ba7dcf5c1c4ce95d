package com.dramerio.protocol.message.geometry;

import com.dramerio.exceptions.ReadException;
import com.dramerio.io.DataReader;

public class Rectangle {

    public int x, y, width, height;
    public int encoding;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /* The header of one FramebufferUpdate rectangle. */
    public static Rectangle read(DataReader in) throws ReadException {
        Rectangle rect = new Rectangle(in.readUInt16(), in.readUInt16(), in.readUInt16(), in.readUInt16());
        rect.encoding = in.readInt32();
        return rect;
    }
}
