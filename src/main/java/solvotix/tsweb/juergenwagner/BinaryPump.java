package solvotix.tsweb.juergenwagner;

public class BinaryPump extends FrameQueue {

    public BinaryPump(RemoteCanvasSession canvas, RemoteCanvasSession hub, String initialFrames, boolean flag) {
        super(canvas, hub, initialFrames, flag);
    }

    public void run() {
        RemoteCanvasSession.runBinaryLoop(this, this.canvas);
    }
}
