package solvotix.tsweb.juergenwagner.common;

import solvotix.tsweb.juergenwagner.config.ConnectionParams;
import solvotix.tsweb.juergenwagner.rdp.clipboard.ClipboardState;

public class ConnectionSettings {

    public ClipboardState clipboard = new ClipboardState();
    public ConnectionParams params;
    public String pathMarker;
}
