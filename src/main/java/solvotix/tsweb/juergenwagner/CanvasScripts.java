package solvotix.tsweb.juergenwagner;

// Scripts for the browser of a session, through its canvas.
public class CanvasScripts implements ScriptChannel {

    private final RemoteCanvasSession canvas;

    public CanvasScripts(RemoteCanvasSession canvas) {
        this.canvas = canvas;
    }

    // a reloaded page: the whole init script again, with the page's own script
    public void runScript(String script) {
        this.canvas.setPageScript(script);
    }

    public void execute(String script) {
        this.canvas.queueScript(script);
    }

    public void execute(String script, boolean now) {
        this.canvas.sendScript(script, now);
    }

    public void send(String script) {
        this.canvas.queueScript(script);
    }
}
