package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public final class RelayPollingUpstreamHandler extends SimpleChannelUpstreamHandler {
	private Channel channel;
	private RelayPollingSession session;
	private boolean closed = false;
	private Object lock = new Object();
	private volatile boolean writable = true;
	RelayPollingUpstreamHandler(Channel channel, RelayPollingSession session)
	{
		super();
		this.channel = channel;
		this.session = session;
		this.session.upstreamHandler = this;
	}
	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	{
		ChannelBuffer message = (ChannelBuffer)e.getMessage();
		try {
			session.inboundQueue.queue.add(message);
			session.inboundQueue.pendingBytes += message.readableBytes();
			// wake a waiting writer thread, or start one if none is running yet
			if (session.inboundQueue.waiting) {
				synchronized (session.inboundQueue.monitor) {
					session.inboundQueue.monitor.notify();
					return;
				}
			}
			if (session.inboundQueue.started)
				return;
			synchronized (session.inboundQueue.lock) {
				if (!session.inboundQueue.started) {
					session.inboundQueue.started = true;
					new Thread(session.inboundQueue).start();
				}
			}
		} catch (Exception ex) {}
	}
	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean writable = this.writable;
		if (ctx.getChannel().isWritable() != writable) {
			synchronized (lock) {
				this.writable = !writable;
                writable = this.writable;
			}
			if (writable) {
				ChannelUtil.setReadableSync(this.channel, true, session.outboundLock);
			}
		}
	}
	@Override
	public final void channelClosed(final ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		if (!closed)
		{
			if (session.outboundConnected) {
				System.out.println("Channel outbound socket closed on host, try to send back!");
				closed = true;
				session.inboundQueue.enqueue("W.aS();");
				session.upstreamHandler = null;
				session.outboundConnected = false;
				session.connectState = 0;
			}
		}
	}
	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) { session.getCommandHandler().closeChannel(e.getChannel()); }
	public final void closeOutbound() {
        if (!closed) {
        	if (session.outboundConnected) {
	            closed = true;
	            session.outboundConnected = false;
	            session.outboundChannel.close();
	            session.upstreamHandler = null;
	            session.connectState = 0;
        	}
        }
	}
}
