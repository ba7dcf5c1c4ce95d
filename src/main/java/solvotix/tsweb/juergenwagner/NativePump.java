package solvotix.tsweb.juergenwagner;

public class NativePump extends FrameQueue {

    public NativePump(RemoteCanvasSession owner, RemoteCanvasSession hub, String initialFrames, boolean flag) {
        super(owner, hub, initialFrames, flag);
    }

    public void run() {
        RemoteCanvasSession.runNativeLoop(this, this.canvas);
    }
}
