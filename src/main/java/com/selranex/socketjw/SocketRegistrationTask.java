/*
 * Registers a WebSocketPeer for a uid on a worker thread. If a peer already exists under that uid,
 * the duplicate is only logged. Otherwise the new peer is put in server.webSocketPeers, then
 * started with the persistent flag, and then sent client setup through the session listener.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

final class SocketRegistrationTask implements Runnable {
    private BrowserCommandHandler server;
    private ChannelHandlerContext context;
    private String uid;
    private boolean persistent;

    SocketRegistrationTask(final BrowserCommandHandler server, final ChannelHandlerContext context, final String uid, final boolean persistent) {
        this.server = server;
        this.context = context;
        this.uid = uid;
        this.persistent = persistent;
    }

    public final void run() {
        // A duplicate uid leaves the existing peer in place and starts nothing.
        if (this.server.webSocketPeers.get(this.uid) != null) {
            System.out.println("UID socket already present: " + this.uid);
            return;
        }
        final WebSocketPeer webSocketPeer = new WebSocketPeer(this.context, this.uid, this.server);
        // The peer is put in the map before start and sendClientSetup run.
        this.server.webSocketPeers.put(this.uid, webSocketPeer);
        webSocketPeer.start(this.uid, this.persistent);
        this.server.sessionListener.sendClientSetup(webSocketPeer);
    }
}
