package com.selranex.socketjw;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

// One multiplexed connection: its bytes go to the PacketReader thread, its replies through the WriteQueue.
final class ServerContext extends SimpleChannelUpstreamHandler {
	final Map<String, CallHandler> callHandlers = new ConcurrentHashMap<String, CallHandler>();
	Channel channel;
	PacketReader reader;
	WriteQueue writeQueue;

	ServerContext(Channel channel) {
		this.channel = channel;
		reader = new PacketReader(this);
		writeQueue = new WriteQueue(this);
		new Thread(reader).start();
	}

	final void write(ChannelBuffer data) {
		channel.write(data);
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer message = (ChannelBuffer) e.getMessage();
		byte[] data = new byte[message.readableBytes()];
		message.readBytes(data);
		if (data.length > 0)
			reader.enqueue(data, data.length);
	}

	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
		if (ctx.getChannel().isWritable())
			writeQueue.flush();
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		close();
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		ChannelUtil.closeChannel(e.getChannel(), false, this);
	}

	final void close() {
		reader.stopped = true;
		Object notifyLock = reader.notifyLock;
		if (notifyLock != null) {
			synchronized (notifyLock) {
				notifyLock.notify();
			}
		}
		writeQueue.close();
		for (CallHandler handler : callHandlers.values())
			handler.close();
		callHandlers.clear();
	}
}
