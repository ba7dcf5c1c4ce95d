package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.LinkedList;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.example.http.file.StaticFileHandler;
import org.jboss.netty.util.CharsetUtil;

// Relays a client connection raw to a forward target, after the "SJW" connection-info header.
final class ForwardRelayHandler extends SimpleChannelUpstreamHandler {
	private final Channel clientChannel;
	private final String host;
	private final int port;
	private final String connInfo;
	private final Object lock = new Object();
	private volatile Channel backendChannel = null;
	private LinkedList<ChannelBuffer> pending = new LinkedList<ChannelBuffer>();

	ForwardRelayHandler(Channel clientChannel, String host, int port, boolean http, boolean fwSocks, String connInfo) {
		this.clientChannel = clientChannel;
		this.host = host;
		this.port = port;
		this.connInfo = connInfo;
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer message = (ChannelBuffer) e.getMessage();
		synchronized (lock) {
			if (pending != null) {
				pending.add(message);
				if (pending.size() == 1 && backendChannel == null)
					connect();
				return;
			}
		}
		backendChannel.write(message);
		if (!backendChannel.isWritable())
			clientChannel.setReadable(false);
	}

	private void connect() {
		ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getClientChannelFactory(host + ":" + port));
		ProxyPipelineFactory pipelineFactory = new ProxyPipelineFactory();
		pipelineFactory.getPipeline().addLast("handler", new SimpleChannelUpstreamHandler() {
			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
				clientChannel.write(e.getMessage());
				if (!clientChannel.isWritable())
					e.getChannel().setReadable(false);
			}

			@Override
			public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
				if (e.getChannel().isWritable())
					ChannelUtil.setReadable(clientChannel, true);
			}

			@Override
			public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
				StaticFileHandler.closeGracefully(clientChannel);
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
				StaticFileHandler.closeGracefully(e.getChannel());
			}
		});
		bootstrap.setPipelineFactory(pipelineFactory);
		bootstrap.connect(new InetSocketAddress(host, port)).addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) {
				if (!future.isSuccess()) {
					StaticFileHandler.sendServerUnavailable(null, clientChannel, host, port);
					return;
				}
				synchronized (lock) {
					backendChannel = future.getChannel();
					if (!NSIOServer.disableIpBalanceHeader)
						backendChannel.write(ChannelBuffers.copiedBuffer("SJW" + connInfo, CharsetUtil.ISO_8859_1));
					for (ChannelBuffer b : pending)
						backendChannel.write(b);
					pending = null;
				}
				ChannelUtil.setReadable(clientChannel, true);
			}
		});
	}

	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
		if (e.getChannel().isWritable() && backendChannel != null)
			ChannelUtil.setReadable(backendChannel, true);
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		if (backendChannel != null)
			StaticFileHandler.closeGracefully(backendChannel);
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		StaticFileHandler.closeGracefully(e.getChannel());
	}
}
