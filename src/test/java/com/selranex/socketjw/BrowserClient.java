package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.jboss.netty.handler.ssl.SslHandler;

// A WebSocket client acting as the page: text frames arrive as Strings, binary frames as byte arrays, in order.
class BrowserClient {
	final BlockingQueue<Object> frames = new LinkedBlockingQueue<Object>();
	volatile boolean closed = false;
	private final Channel channel;

	BrowserClient(int port) throws Exception {
		this(port, null);
	}

	// with an SSLContext: a wss:// page
	BrowserClient(int port, final SSLContext tls) throws Exception {
		final WebSocketClientHandshaker handshaker = new WebSocketClientHandshakerFactory().newHandshaker(
				new URI((tls == null ? "ws" : "wss") + "://127.0.0.1:" + port + "/socket.io/websocket"), WebSocketVersion.V13, null, false, null);
		ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				ChannelPipeline pipeline = Channels.pipeline();
				if (tls != null) {
					SSLEngine engine = tls.createSSLEngine();
					engine.setUseClientMode(true);
					engine.setEnabledProtocols(new String[] { "TLSv1.2" }); // as the gateway's own TLS client
					pipeline.addLast("ssl", new SslHandler(engine));
				}
				pipeline.addLast("decoder", new HttpResponseDecoder());
				pipeline.addLast("encoder", new HttpRequestEncoder());
				pipeline.addLast("handler",  new SimpleChannelUpstreamHandler() {
					@Override
					public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
						if (!handshaker.isHandshakeComplete()) {
							handshaker.finishHandshake(ctx.getChannel(), (HttpResponse) e.getMessage());
						} else if (e.getMessage() instanceof TextWebSocketFrame) {
							frames.add(((TextWebSocketFrame) e.getMessage()).getText());
						} else if (e.getMessage() instanceof BinaryWebSocketFrame) {
							ChannelBuffer b = ((BinaryWebSocketFrame) e.getMessage()).getBinaryData();
							byte[] data = new byte[b.readableBytes()];
							b.readBytes(data);
							frames.add(data);
						}
					}

					@Override
					public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
						closed = true;
					}
				});
				return pipeline;
			}
		});
		channel = bootstrap.connect(new InetSocketAddress("127.0.0.1", port)).awaitUninterruptibly().getChannel();
		if (tls != null)
			channel.getPipeline().get(SslHandler.class).handshake().awaitUninterruptibly();
		handshaker.handshake(channel).awaitUninterruptibly();
		for (int i = 0; i < 100 && !handshaker.isHandshakeComplete(); i++)
			Thread.sleep(50);
	}

	void send(String text) {
		channel.write(new TextWebSocketFrame(text));
	}

	// the next text frame that contains the given text, skipping others
	String awaitText(String contains, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			Object frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (frame instanceof String && ((String) frame).contains(contains))
				return (String) frame;
		}
		throw new AssertionError("no text frame with " + contains);
	}

	void close() {
		channel.close().awaitUninterruptibly();
	}
}
