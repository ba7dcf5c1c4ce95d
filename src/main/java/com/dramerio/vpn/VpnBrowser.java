package com.dramerio.vpn;

import com.selranex.socketjw.ClientSession;

public class VpnBrowser {

    private final ClientSession session;

    public VpnBrowser(ClientSession session) {
        this.session = session;
    }

    public void runScript(String script) {
        session.sendScript(script, false);
    }
}
