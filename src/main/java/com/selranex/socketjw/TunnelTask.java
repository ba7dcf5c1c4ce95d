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
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.example.http.file.StaticFileHandler;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.util.CharsetUtil;

// Answers a tunnelPath request here: after the answer's head the connection carries the framed protocol (ServerContext).
final class TunnelTask implements Runnable {
	private ChannelHandlerContext context;
	private String params;
	private BrowserCommandHandler server;
	private HttpRequest request;
	private long startTime;

	TunnelTask(ChannelHandlerContext context, String params, BrowserCommandHandler server, HttpRequest request, long startTime) {
		this.context = context;
		this.params = params;
		this.server = server;
		this.request = request;
		this.startTime = startTime;
	}

	@Override
	public final void run() {
		Channel channel = context.getChannel();
		System.out.println("Tunnel " + params + " opened after " + (System.nanoTime() - startTime) / 1000 + " us");
		rawPipeline(context, new ServerContext(channel));
		channel.write(ChannelBuffers.copiedBuffer("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nAccess-Control-Allow-Origin: *\r\n"
				+ "Connection: keep-alive\r\n\r\n", CharsetUtil.ISO_8859_1));
		context = null;
		server = null;
		request = null;
	}

	// the connection leaves HTTP: the codecs go, the handler takes the raw bytes
	private static void rawPipeline(ChannelHandlerContext ctx, SimpleChannelUpstreamHandler handler) {
		ChannelPipeline pipeline = ctx.getPipeline();
		for (String name : new String[] { "decoder", "aggregator", "encoder", "deflater" })
			if (pipeline.get(name) != null)
				pipeline.remove(name);
		ctx.getChannel().setAttachment(null);
		pipeline.replace(ctx.getHandler(), "tunnel", handler);
	}

	// forwardToServer: the request goes to the gateway at targetServer (host:port) with the rewritten URL,
	// and the connection is relayed raw both ways from then on
	static void forward(ChannelHandlerContext ctx, HttpRequest request, final String targetServer, String url) {
		final Channel client = ctx.getChannel();
		int colon = targetServer.lastIndexOf(':');
		final String host = colon > 0 ? targetServer.substring(0, colon) : targetServer;
		final int port = colon > 0 ? Integer.parseInt(targetServer.substring(colon + 1)) : 80;
		request.setUri(url);
		request.headers().set(HttpHeaders.Names.HOST, targetServer);
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new HttpRequestEncoder());
		encoder.offer(request);
		final LinkedList<ChannelBuffer> pending = new LinkedList<ChannelBuffer>();
		pending.add(ChannelBuffers.wrappedBuffer(encoder.pollAll(new ChannelBuffer[0])));
		final Channel[] backend = new Channel[1];
		System.out.println("Tunnel forwarded to " + targetServer + ": " + url);
		rawPipeline(ctx, new SimpleChannelUpstreamHandler() {
			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
				synchronized (pending) {
					if (backend[0] == null) {
						pending.add((ChannelBuffer) e.getMessage());
						return;
					}
				}
				backend[0].write(e.getMessage());
				if (!backend[0].isWritable())
					ChannelUtil.setReadable(client, false);
			}

			@Override
			public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
				if (client.isWritable() && backend[0] != null)
					ChannelUtil.setReadable(backend[0], true);
			}

			@Override
			public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
				if (backend[0] != null)
					backend[0].close();
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
				client.close();
			}
		});
		ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getClientChannelFactory(targetServer));
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.getPipeline().addLast("handler", new SimpleChannelUpstreamHandler() {
			@Override
			public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
				client.write(e.getMessage());
				if (!client.isWritable())
					ChannelUtil.setReadable(e.getChannel(), false);
			}

			@Override
			public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
				if (e.getChannel().isWritable())
					ChannelUtil.setReadable(client, true);
			}

			@Override
			public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
				client.close();
			}

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
				e.getChannel().close();
			}
		});
		bootstrap.connect(new InetSocketAddress(host, port)).addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) {
				if (!future.isSuccess()) {
					System.out.println("Tunnel gateway " + targetServer + " not reachable");
					StaticFileHandler.sendServerUnavailable(null, client, host, port);
					return;
				}
				synchronized (pending) {
					for (ChannelBuffer buffer : pending)
						future.getChannel().write(buffer);
					backend[0] = future.getChannel();
					// the browser's connection closed while this one was being opened
					if (!client.isOpen())
						backend[0].close();
				}
			}
		});
	}
}
