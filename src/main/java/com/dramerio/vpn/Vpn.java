package com.dramerio.vpn;

import com.dramerio.vpn.clipboard.ClipboardState;
import com.selranex.socketjw.ClientOutput;
import com.selranex.socketjw.ClientSession;

public class Vpn implements ClientOutput {

    private final ClientSession session;
    private final String password;

    public String loadScript = "";
    public VpnBrowser browser;
    public ClipboardState clipboard = new ClipboardState();

    public Vpn(ClientSession session, String password) {
        this.session = session;
        this.password = password;
        this.browser = new VpnBrowser(session);
    }

    public void connect(String[] args) throws Exception {
    }

    public void stop() {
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
    }

    public void cancel() {
    }
}
