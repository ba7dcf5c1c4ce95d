package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.LinkedList;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.CharsetUtil;

// One call of a multiplexed connection: '@' opens a TCP connection to rdpHost:rdpPort (a body naming another host:port is refused),
// '!' bodies go to it, its bytes come back as '!' frames with the same tag, and a 'c' frame when it closes.
final class CallHandler extends Thread {
	volatile boolean closed = false;
	private ServerContext context;
	private String tag;
	private String target;
	private Channel outbound = null;
	LinkedList<ChannelBuffer> pending = new LinkedList<ChannelBuffer>();

	CallHandler(ServerContext context, String tag, byte[] frame, int bodyStart) {
		this.context = context;
		this.tag = tag;
		this.target = new String(frame, bodyStart, frame.length - bodyStart, CharsetUtil.ISO_8859_1).trim();
		context.callHandlers.put(tag, this);
	}

	// \^/<tag><command>|]<length of the whole frame>[<body>
	static ChannelBuffer frame(String tag, char command, byte[] body, int offset, int length) {
		int head = 3 + tag.length() + 4;
		int total = head + length + 1;
		while (total != head + length + ("" + total).length())
			total = head + length + ("" + total).length();
		byte[] header = ("\\^/" + tag + command + "|]" + total + "[").getBytes(CharsetUtil.ISO_8859_1);
		return ChannelBuffers.wrappedBuffer(ChannelBuffers.wrappedBuffer(header), ChannelBuffers.wrappedBuffer(body, offset, length));
	}

	@Override
	public final void run() {
		String host = NSIOServer.rdpHost;
		int port = NSIOServer.rdpPort;
		int colon = target.lastIndexOf(':');
		boolean allowed = true;
		if (colon >= 0) {
			host = target.substring(0, colon);
			try {
				port = Integer.parseInt(target.substring(colon + 1));
			} catch (NumberFormatException e) {
				port = -1;
			}
			// a call reaches the desktop of the settings only
			allowed = host.equals(NSIOServer.rdpHost) && port == NSIOServer.rdpPort;
		}
		ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getClientChannelFactory("call"));
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.getPipeline().addLast("handler", new SimpleChannelUpstreamHandler() {
			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
				ChannelBuffer message = (ChannelBuffer) e.getMessage();
				byte[] data = new byte[message.readableBytes()];
				message.readBytes(data);
				context.writeQueue.enqueue(CallHandler.this, frame(tag, '!', data, 0, data.length));
			}

			@Override
			public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
				if (!closed) {
					closed = true;
					context.callHandlers.remove(tag, CallHandler.this);
					context.writeQueue.enqueue(CallHandler.this, frame(tag, 'c', new byte[0], 0, 0));
				}
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
				ChannelUtil.closeChannel(e.getChannel(), false, CallHandler.this);
			}
		});
		ChannelFuture future = allowed ? bootstrap.connect(new InetSocketAddress(host, port)).awaitUninterruptibly() : null;
		synchronized (this) {
			if (future == null || !future.isSuccess()) {
				System.out.println("Call " + tag + " to " + host + ":" + port + " failed");
				closed = true;
				context.callHandlers.remove(tag, this);
				context.writeQueue.enqueue(null, frame(tag, 'c', new byte[0], 0, 0));
				return;
			}
			outbound = future.getChannel();
			for (ChannelBuffer buffer : pending)
				outbound.write(buffer);
			pending = null;
			if (closed)
				outbound.close();
		}
	}

	final void receive(byte[] frame, int bodyStart) {
		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(frame, bodyStart, frame.length - bodyStart);
		synchronized (this) {
			if (pending != null)
				pending.add(buffer);
			else
				outbound.write(buffer);
		}
	}

	final void close() {
		this.closed = true;
		synchronized (this) {
			if (outbound != null)
				outbound.close();
		}
	}
}
