package solvotix.tsweb.juergenwagner;

public class ConnectionContext extends FrameQueue {

    public ConnectionContext(RemoteCanvasSession owner, RemoteCanvasSession hub, String initialFrames, boolean flag) {
        super(owner, hub, initialFrames, flag);
    }

    public void run() {
        RemoteCanvasSession.runBinaryLoop(this, this.client);
    }
}
