package solvotix.tsweb.juergenwagner;

public class BinaryPump extends FrameQueue {

    public BinaryPump(RemoteCanvasSession owner, RemoteCanvasSession hub, String initialFrames, boolean flag) {
        super(owner, hub, initialFrames, flag);
    }

    public void run() {
        RemoteCanvasSession.runBinaryLoop(this, this.canvas);
    }
}
