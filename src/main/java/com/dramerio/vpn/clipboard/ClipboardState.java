package com.dramerio.vpn.clipboard;

public class ClipboardState {

    public volatile boolean busy;
    public final Object lock = new Object();
    public volatile String clipText = "";
}
