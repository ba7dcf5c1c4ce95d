package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.ClientSession;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;

public abstract class RemoteCanvasBase {

    public SessionState state;
    public ClientSession client;
    public BackingStore sink;
    public RemoteCanvasBase activeCanvas;

    public RemoteCanvasBase(int width, int height, SessionState session) {
        this.state = session;
        this.client = session.client;
        this.sink = new BackingStore(width, height);
    }

    protected abstract Cursor createCursor(Image image, Point hotSpot, int slot);

    protected void resizeCanvas(int width, int height) {
        this.sink = new BackingStore(width, height);
    }
}
