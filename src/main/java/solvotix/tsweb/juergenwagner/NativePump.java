package solvotix.tsweb.juergenwagner;

public class NativePump extends FrameQueue {

    public NativePump(RemoteCanvasSession canvas, RemoteCanvasSession hub, String initialFrames, boolean flag) {
        super(canvas, hub, initialFrames, flag);
    }

    public void run() {
        RemoteCanvasSession.runNativeLoop(this, this.canvas);
    }
}
