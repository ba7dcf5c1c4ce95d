package com.selranex.socketjw;

import static org.jboss.netty.handler.codec.http.HttpHeaders.isKeepAlive;
import static org.jboss.netty.handler.codec.http.HttpHeaders.setContentLength;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.evmetix.PngTileEncoder;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.example.http.file.StaticFileHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

import solvotix.tsweb.juergenwagner.DriveEntry;

@Sharable
public class BrowserCommandHandler extends SimpleChannelUpstreamHandler {

	public static Map<String, DriveEntry> languages = new ConcurrentHashMap<String, DriveEntry>();
	public static Map<ClientSession, String> contextNames = new ConcurrentHashMap<ClientSession, String>();
	public static Map<String, PrintJob> channelStates = new ConcurrentHashMap<String, PrintJob>();
	public static final ExecutorService executor = Executors.newCachedThreadPool();
	public static PngTileEncoder[] encoders = new PngTileEncoder[Runtime.getRuntime().availableProcessors()];
	private static int encoderIndex = 0;

	public static String defaultHost2 = "";
	public static String defaultPath = "";
	public static String connectUriMarker = "/socket.io/flashsocket";
	public static String websocketPath = "/socket.io/websocket";
	public static String websocketAltPath = "/socket.io/websocket_probe";
	public static String flashSocketAltPath = "/socket.io/flashsocket_probe";
	public static String cliPath = "/socket.io/cli/";
	public static String encodingName = "/socket.io/enc/";
	public static String defaultHost = "/socket.io/files/";
	public static String uploadMarker = "/socket.io/upload/";
	public static String bundleInfo = "/socket.io/folder/";
	// GET gives a new polling session its uid; GET and POST on <pollingPath>/<uid> are its long polls and messages
	private static final String pollingPath = "/socket.io/xhr-polling";

	static
	{
		for (int i = 0; i < encoders.length; i++)
			encoders[i] = new PngTileEncoder(-1);
	}

	public final Map<String, WebSocketPeer> handlers = new ConcurrentHashMap<String, WebSocketPeer>();
	public final Map<String, PollingSession> channels = new ConcurrentHashMap<String, PollingSession>();
	public final Map<String, RelayPeer> clients = new ConcurrentHashMap<String, RelayPeer>();
	public final Map<String, StreamingSession> clientStates = new ConcurrentHashMap<String, StreamingSession>();
	public final Map<String, ClientSession> allSessions = new ConcurrentHashMap<String, ClientSession>();
	public final ClientListener dispatcher = new ClientSetupListener(this);

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	{
		Object message = e.getMessage();
		if (message instanceof HttpRequest)
		{
			HttpRequest request = (HttpRequest) message;
			ctx.getChannel().setAttachment(request);
			String uri = request.getUri();
			int polling = uri.indexOf(pollingPath);
			if (!uri.matches("/socket[.,_]io/.*"))
				handOver(ctx, e, request);
			else if (polling < 0)
				executor.execute(new RequestDispatchTask(ctx, request, this, uri, false, null, e));
			else if (uri.length() == polling + pollingPath.length())
				executor.execute(new PollingRequestTask(request, this, ctx, "xp" + StaticFileHandler.nextId()));
			else
				executor.execute(new RequestDispatchTask(ctx, request, this, uri, true, channels.get(uri.substring(polling + pollingPath.length() + 1)), e));
		}
		else if (message instanceof TextWebSocketFrame && ctx.getAttachment() instanceof ClientSession)
		{
			((ClientSession) ctx.getAttachment()).sendMessage(((TextWebSocketFrame) message).getText());
		}
		else if (message instanceof PingWebSocketFrame)
		{
			ctx.getChannel().write(new PongWebSocketFrame(((PingWebSocketFrame) message).getBinaryData()));
		}
		else if (message instanceof CloseWebSocketFrame)
		{
			ctx.getChannel().close();
		}
	}

	// a request of a keep-alive connection that is not for this handler goes back to the public port's forwarding
	private void handOver(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request)
	{
		ChannelPipeline pipeline = ctx.getPipeline();
		for (String name : new String[] { "decoder", "aggregator", "encoder", "deflater" })
			if (pipeline.get(name) != null)
				pipeline.remove(name);
		pipeline.addLast("handler", new ProxyConnector(ctx.getChannel(), NSIOServer.mainHost, NSIOServer.httpPort, 0));
		pipeline.remove(this);
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new HttpRequestEncoder());
		encoder.offer(request);
		ChannelBuffer bytes = ChannelBuffers.wrappedBuffer(encoder.pollAll(new ChannelBuffer[0]));
		ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(), bytes, e.getRemoteAddress()));
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		if (ctx.getAttachment() instanceof ClientSession && ctx.getChannel().isWritable())
			executor.execute(new ClientFlushTask(ctx, (ClientSession) ctx.getAttachment(), (byte) 0));
	}

	// a session without a desktop goes at once; one with a desktop stays for a reloaded page until its timeout
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		if (ctx.getAttachment() instanceof WebSocketPeer)
		{
			WebSocketPeer session = (WebSocketPeer) ctx.getAttachment();
			if (session.getHandler() == null)
			{
				session.close();
				dispatcher.handleDisconnect(session);
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
	{
		closeChannel(e.getChannel());
	}

	public static synchronized int nextEncoderIndex()
	{
		encoderIndex = (encoderIndex + 1) % encoders.length;
		return encoderIndex;
	}

	public static void handleUploadRequest(ChannelHandlerContext ctx, HttpRequest request, String url)
	{
	}

	public static void handleFolderRequest(ChannelHandlerContext ctx, HttpRequest request, String url)
	{
	}

	public void handleMissingPollSession(ChannelHandlerContext ctx, HttpRequest request)
	{
		sendHttpResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
	}

	public void handlePollingMessage(PollingSession session, String data)
	{
		session.sendMessage(data);
	}

	public void removeSession(ClientSession session)
	{
		String key = session.getChannelKey();
		if (key != null)
		{
			handlers.remove(key, session);
			channels.remove(key, session);
			clients.remove(key, session);
			clientStates.remove(key, session);
		}
		if (session.getLabel() != null)
			allSessions.remove(session.getLabel(), session);
	}

	public void removePollingSession(PollingSession session)
	{
		session.close();
		dispatcher.handleDisconnect(session);
	}

	public void removeWebSocketPeer(WebSocketPeer session)
	{
		session.close();
		dispatcher.handleDisconnect(session);
	}

	public void removeRelayPeer(RelayPeer session)
	{
		session.close();
		removeSession(session);
	}

	public void closeChannel(Channel ch)
	{
		if (ch.isOpen())
			ch.close();
	}

	public void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res)
	{
		if (res.getStatus().getCode() != 200)
		{
			res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
			setContentLength(res, res.getContent().readableBytes());
		}
		ChannelFuture f = ctx.getChannel().write(res);
		if (!isKeepAlive(req) || res.getStatus().getCode() != 200)
			f.addListener(ChannelFutureListener.CLOSE);
	}

	public void dispatchWithRewrite(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, String targetServer, String url)
	{
	}

	public void dispatchToHandler(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, String fileName)
	{
	}

	public String resolveSocketLocation(HttpRequest request, ChannelHandlerContext ctx, String url)
	{
		String host = request.headers().get(HttpHeaders.Names.HOST);
		if (host == null)
			return "";
		return (ctx.getPipeline().get(SslHandler.class) != null ? "wss://" : "ws://") + host + url;
	}

	public String resolveConnectLocation(HttpRequest request, ChannelHandlerContext ctx, String url)
	{
		return resolveSocketLocation(request, ctx, url);
	}

	public void registerSocket(ChannelHandlerContext ctx)
	{
		new SocketRegistrationTask(this, ctx, "ws" + StaticFileHandler.nextId(), false).run();
	}

	public String buildHandshakeText()
	{
		return "";
	}
}
