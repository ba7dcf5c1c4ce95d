package solvotix.tsweb.juergenwagner;

public class TextPump extends FrameQueue {

    public TextPump(RemoteCanvasSession canvas, RemoteCanvasSession hub, String initialFrames, boolean flag) {
        super(canvas, hub, initialFrames, flag);
    }

    public void run() {
        RemoteCanvasSession.runTextLoop(this, this.canvas);
    }
}
