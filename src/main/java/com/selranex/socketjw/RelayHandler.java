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
		FlowPipeline fp = (FlowPipeline) inboundChannel.getPipeline();
		fp.addPendingBytes(buffer.readableBytes());
		inboundChannel.write(buffer);
		// stop reading from the target while the browser has too much pending output
		if (fp.pendingBytes() >= NSIOServer.maxBufferSize) {
			FlowPipeline fp2 = (FlowPipeline) ctx.getChannel().getPipeline();
			synchronized (fp2) {
				if (fp2.isReadEnabled() && fp.pendingBytes() >= NSIOServer.maxBufferSize) {
					fp2.setReadEnabled(false);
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
		FlowPipeline fp = (FlowPipeline) ctx.getChannel().getPipeline();
		fp.removePendingBytes((int) e.getWrittenAmount());
		ProxyHandler p = ph;
		if (p == null) return;
		synchronized (p.lock) {
			if (!p.active) return;
		}
		FlowPipeline fpback = (FlowPipeline) inboundChannel.getPipeline();
		// resume or suspend reading from the browser depending on the target's pending output
		if (fp.pendingBytes() <= NSIOServer.chunkSize) {
			synchronized (fpback) {
				if (!fpback.isReadEnabled() && fp.pendingBytes() <= NSIOServer.chunkSize) {
					fpback.setReadEnabled(true);
					inboundChannel.setReadable(true);
				}
			}
		} else if (fp.pendingBytes() >= NSIOServer.maxBufferSize) {
			synchronized (fpback) {
				if (fp.pendingBytes() >= NSIOServer.maxBufferSize && fpback.isReadEnabled()) {
					fpback.setReadEnabled(false);
					inboundChannel.setReadable(false);
				}
			}
		}
	}
}
