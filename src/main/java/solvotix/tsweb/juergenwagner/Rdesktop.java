package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.ClientOutput;
import com.selranex.socketjw.ClientSession;

import solvotix.tsweb.juergenwagner.common.ConnectionSettings;
import solvotix.tsweb.juergenwagner.config.ConnectionParams;

public class Rdesktop implements ClientOutput {

    private final ClientSession session;
    private String downloadPath;
    private String sharedPath;

    public String loadScript = "";
    public Connection connection;
    public SessionState state = new SessionState();
    public ConnectionSettings settings = new ConnectionSettings();

    public Rdesktop(ClientSession session) {
        this.session = session;
        this.state.client = session;
        this.state.rdesktop = this;
        this.state.settings = this.settings;
    }

    public void setDownloadPath(String dir) {
        this.downloadPath = dir;
    }

    public void setSharedPath(String dir) {
        this.sharedPath = dir;
    }

    public void connect(String[] args) throws Exception {
    }

    public void disconnect(ConnectionParams params) {
    }

    public void requestResize(int width, int height) {
    }

    public void stop() {
        this.disconnect(this.state.connectionParams);
    }

    public void resume(int mode) {
    }

    public void signal(int mode) {
    }

    public void flush() {
    }

    public boolean isActive() {
        return false;
    }

    public void disconnect() {
        this.disconnect(this.state.connectionParams);
    }

    public void cancel() {
    }
}
