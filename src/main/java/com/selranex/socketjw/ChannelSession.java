package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

// Watches a public connection until its first data: ZeroDataCleanupTask closes the ones that send nothing.
public final class ChannelSession extends SimpleChannelUpstreamHandler {
	public volatile long lastActivity = 0L;
	public volatile boolean removed = false;
	public Channel channel;
	public String remoteAddress = "";
	public String localAddress = "";

	@Override
	public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		this.channel = ctx.getChannel();
		this.remoteAddress = "" + channel.getRemoteAddress();
		this.localAddress = "" + channel.getLocalAddress();
		this.lastActivity = System.currentTimeMillis();
		NSIOServer.channelSessions.put(channel, this);
		ctx.sendUpstream(e);
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		this.lastActivity = System.currentTimeMillis();
		ctx.getPipeline().remove(this);
		NSIOServer.channelSessions.remove(ctx.getChannel(), this);
		ctx.sendUpstream(e);
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		NSIOServer.channelSessions.remove(ctx.getChannel(), this);
		ctx.sendUpstream(e);
	}

	public final void clear() {
		this.channel = null;
	}
}
