package solvotix.tsweb.juergenwagner;

public class Options {

    public boolean legacyMode;
    public int colorDepth;
    public boolean polling;
    public boolean canvasFlash;
    public boolean binarySocket;
    public boolean nativeProtocol;
    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int viewHeight;
    public int screenWidth;
    public int screenHeight;
    public int scaledWidth;
    public int scaledHeight;
    public double scaleX;
    public double scaleY;
    public boolean audioEnabled;
    public boolean autoNumLock;
}
