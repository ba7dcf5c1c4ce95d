package com.dramerio.protocol.message.geometry;

public class Rectangle {

    public int x, y, width, height;
}
