package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

// the upstream side of ProxyHandler: relays the target's answer to the browser, as an attachment when asked
final class RelayHandler extends SimpleChannelUpstreamHandler {
	private Channel inboundChannel;
	private ProxyHandler ph;
	private volatile boolean closedFlag = false;
	private volatile boolean exceptionSeen = false;
	private volatile boolean messageSeen = false;

	RelayHandler(Channel inboundChannel, ProxyHandler ph, boolean backendSsl) {
		this.inboundChannel = inboundChannel;
		this.ph = ph;
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
		ProxyHandler p = ph;
		boolean active, first;
		if (p == null) return;
		synchronized (p.lock) {
			active = p.active;
		}
		synchronized (this) {
			first = !messageSeen;
			messageSeen = true;
		}
		if (!active) return;
		// the response head: Content-Type octet-stream, Content-Disposition attachment with the file name
		if (first && p.attachmentEnabled) buffer = p.rewriteHeaders(e);
		FlowPipeline inboundPipe = (FlowPipeline) inboundChannel.getPipeline();
		inboundPipe.addPendingBytes(buffer.readableBytes());
		inboundChannel.write(buffer);
		// stop reading from the target while the browser has too much pending output
		if (inboundPipe.pendingBytes() >= NSIOServer.maxBufferSize) {
			FlowPipeline targetPipe = (FlowPipeline) ctx.getChannel().getPipeline();
			synchronized (targetPipe) {
				if (targetPipe.isReadEnabled() && inboundPipe.pendingBytes() >= NSIOServer.maxBufferSize) {
					targetPipe.setReadEnabled(false);
					ctx.getChannel().setReadable(false);
				}
			}
		}
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		ProxyHandler p = ph;
		boolean already;
		synchronized (this) {
			already = closedFlag;
			closedFlag = true;
		}
		if (already || p == null) return;
		ctx.getChannel().setAttachment(null);
		boolean aborted;
		synchronized (p) {
			p.detached = true;
			aborted = p.aborted;
		}
		if (!aborted) {
			if (messageSeen) {
				ProxyHandler.closeChannel(inboundChannel);
			} else if (inboundChannel.isConnected()) {
				boolean drained = p.drained;
				if (!drained) synchronized (p.lock) {
					drained = p.drained;
				}
				if (drained) inboundChannel.close();
			}
		}
		ph = null;
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean seen;
		synchronized (this) {
			seen = exceptionSeen || closedFlag;
			exceptionSeen = true;
		}
		if (seen || !e.getChannel().isConnected()) return;
		e.getChannel().close();
	}

	@Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
		FlowPipeline targetPipe = (FlowPipeline) ctx.getChannel().getPipeline();
		targetPipe.removePendingBytes((int) e.getWrittenAmount());
		ProxyHandler p = ph;
		if (p == null) return;
		synchronized (p.lock) {
			if (!p.active) return;
		}
		FlowPipeline inboundPipe = (FlowPipeline) inboundChannel.getPipeline();
		// resume or suspend reading from the browser depending on the target's pending output
		if (targetPipe.pendingBytes() <= NSIOServer.chunkSize) {
			synchronized (inboundPipe) {
				if (!inboundPipe.isReadEnabled() && targetPipe.pendingBytes() <= NSIOServer.chunkSize) {
					inboundPipe.setReadEnabled(true);
					inboundChannel.setReadable(true);
				}
			}
		} else if (targetPipe.pendingBytes() >= NSIOServer.maxBufferSize) {
			synchronized (inboundPipe) {
				if (targetPipe.pendingBytes() >= NSIOServer.maxBufferSize && inboundPipe.isReadEnabled()) {
					inboundPipe.setReadEnabled(false);
					inboundChannel.setReadable(false);
				}
			}
		}
	}
}
