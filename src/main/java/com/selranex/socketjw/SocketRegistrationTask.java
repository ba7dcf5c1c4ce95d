package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

final class SocketRegistrationTask implements Runnable {
    private BrowserCommandHandler server;
    private ChannelHandlerContext context;
    private String uid;
    private boolean persistent;

    SocketRegistrationTask(final BrowserCommandHandler httpServer, final ChannelHandlerContext channelHandlerContext, final String s, final boolean b) {
        this.server = httpServer;
        this.context = channelHandlerContext;
        this.uid = s;
        this.persistent = b;
    }

    public final void run() {
        if (this.server.webSocketPeers.get(this.uid) != null) {
            System.out.println("UID socket already present: " + this.uid);
            return;
        }
        final WebSocketPeer webSocketPeer = new WebSocketPeer(this.context, this.uid, this.server);
        final boolean persistent = this.persistent;
        this.server.webSocketPeers.put(this.uid, webSocketPeer);
        webSocketPeer.start(this.uid, persistent);
        this.server.sessionListener.enqueue(webSocketPeer);
    }
}
