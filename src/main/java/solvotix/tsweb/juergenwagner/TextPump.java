package solvotix.tsweb.juergenwagner;

public class TextPump extends FrameQueue {

    public TextPump(RemoteCanvasSession owner, RemoteCanvasSession hub, String initialFrames, boolean flag) {
        super(owner, hub, initialFrames, flag);
    }

    public void run() {
        RemoteCanvasSession.runTextLoop(this, this.canvas);
    }
}
