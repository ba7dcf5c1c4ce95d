package com.selranex.socketjw;

import static org.jboss.netty.handler.codec.http.HttpHeaders.isKeepAlive;
import static org.jboss.netty.handler.codec.http.HttpHeaders.setContentLength;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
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
import org.jboss.netty.channel.ChannelHandler;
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
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

import com.selranex.socketjw.base64.Base64;

import solvotix.tsweb.juergenwagner.KeyboardLayout;

@Sharable
public class BrowserCommandHandler extends SimpleChannelUpstreamHandler {

	public static Map<String, KeyboardLayout> keyboardLayouts = new ConcurrentHashMap<String, KeyboardLayout>();
	public static Map<ClientSession, String> printJobKeys = new ConcurrentHashMap<ClientSession, String>();
	public static Map<String, PrintJob> printJobs = new ConcurrentHashMap<String, PrintJob>();
	public static final ExecutorService executor = Executors.newCachedThreadPool();
	public static PngTileEncoder[] encoders = new PngTileEncoder[Runtime.getRuntime().availableProcessors()];
	private static int encoderIndex = 0;

	public static String scriptPrefix = "";
	public static String preloadMenuScript = "";
	public static String flashSocketPath = "/socket.io/flashsocket";
	public static String websocketPath = "/socket.io/websocket";
	public static String websocketProbePath = "/socket.io/probe/websocket";
	public static String flashSocketProbePath = "/socket.io/probe/flashsocket";
	public static String cliPath = "/socket.io/cli/";
	public static String tunnelPath = "/socket.io/enc/";
	public static String filesPath = "/socket.io/files/";
	public static String uploadPath = "/socket.io/upload/";
	public static String folderPath = "/socket.io/folder/";
	// GET gives a new polling session its uid; GET and POST on <pollingPath>/<uid> are its long polls and messages
	private static final String pollingPath = "/socket.io/xhr-polling";
	// TCP relay to rdpHost:rdpPort in base64 text: a WebSocket on <relayPath>[/<uid>] (the same uid again re-attaches),
	// or XHR: GET <relayPollingPath>[?<uid>] gives the uid, GET and POST (data=) on <relayPollingPath>/<uid> poll and send
	public static String relayPath = "/socket.io/relay";
	public static String relayPollingPath = "/socket.io/xhr-relay";

	static
	{
		for (int i = 0; i < encoders.length; i++)
			encoders[i] = new PngTileEncoder(-1);
	}

	public final Map<String, WebSocketPeer> webSocketPeers = new ConcurrentHashMap<String, WebSocketPeer>();
	public final Map<String, PollingSession> pollingSessions = new ConcurrentHashMap<String, PollingSession>();
	public final Map<String, RelayPeer> relayPeers = new ConcurrentHashMap<String, RelayPeer>();
	public final Map<String, RelayPollingSession> relayPollingSessions = new ConcurrentHashMap<String, RelayPollingSession>();
	public final Map<String, ClientSession> allSessions = new ConcurrentHashMap<String, ClientSession>();
	public final ClientListener sessionListener = new ClientSetupListener(this);

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	{
		Object message = e.getMessage();
		if (message instanceof HttpRequest)
		{
			HttpRequest request = (HttpRequest) message;
			ctx.getChannel().setAttachment(request);
			String uri = request.getUri();
			int pollingAt = uri.indexOf(pollingPath);
			if (!uri.matches("/socket[.,_]io/.*"))
				handOver(ctx, e, request, "handler", new ProxyConnector(ctx.getChannel(), NSIOServer.mainHost, NSIOServer.httpPort, 0));
			else if (uri.indexOf(relayPollingPath) >= 0)
				dispatchRelayPoll(ctx, request, uri.substring(uri.indexOf(relayPollingPath) + relayPollingPath.length()));
			else if (uri.indexOf(relayPath) >= 0)
				openRelay(ctx, request, uri.substring(uri.indexOf(relayPath) + relayPath.length()));
			else if (pollingAt < 0)
				executor.execute(new RequestDispatchTask(ctx, request, this, uri, false, null, e));
			else if (uri.length() == pollingAt + pollingPath.length())
				executor.execute(new PollingInitTask(request, this, ctx, "xp" + StaticFileHandler.nextId()));
			else
				executor.execute(new RequestDispatchTask(ctx, request, this, uri, true, pollingSessions.get(uri.substring(pollingAt + pollingPath.length() + 1)), e));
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

	// a request of a keep-alive connection that is not for this handler goes, as raw bytes, to a proxy handler that
	// takes the connection over: the public port's forwarding, or ProxyHandler for a download
	private void handOver(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, String name, ChannelHandler proxy)
	{
		ChannelPipeline pipeline = ctx.getPipeline();
		for (String codec : new String[] { "decoder", "aggregator", "encoder", "deflater" })
			if (pipeline.get(codec) != null)
				pipeline.remove(codec);
		pipeline.addLast(name, proxy);
		pipeline.remove(this);
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new HttpRequestEncoder());
		encoder.offer(request);
		ChannelBuffer bytes = ChannelBuffers.wrappedBuffer(encoder.pollAll(new ChannelBuffer[0]));
		ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(), bytes, e.getRemoteAddress()));
	}

	private void openRelay(ChannelHandlerContext ctx, HttpRequest request, String rest)
	{
		String location = resolveSocketLocation(request, ctx, request.getUri());
		WebSocketServerHandshaker handshaker = location.isEmpty() ? null : new WebSocketServerHandshakerFactory(location, null, false).newHandshaker(request);
		if (handshaker == null)
		{
			sendHttpResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
			return;
		}
		ChannelPipeline pipeline = ctx.getPipeline();
		if (pipeline.get("aggregator") != null)
			pipeline.remove("aggregator");
		if (pipeline.get(SslHandler.class) != null && pipeline.get("traffic") != null)
			pipeline.remove("traffic");
		handshaker.handshake(ctx.getChannel(), request).addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER);
		ctx.getChannel().setAttachment(null);
		String uid = rest.startsWith("/") && rest.length() > 1 ? rest.substring(1) : "wr" + StaticFileHandler.nextId();
		RelayPeer peer = relayPeers.get(uid);
		if (peer != null && peer.connected)
			peer.reconnect(ctx);
		else
			relayPeers.put(uid, new RelayPeer(ctx, uid, this));
	}

	private void dispatchRelayPoll(ChannelHandlerContext ctx, HttpRequest request, String rest)
	{
		String uid = rest.length() > 1 ? rest.substring(1) : "";
		if (uid.indexOf('?') >= 0)
			uid = uid.substring(0, uid.indexOf('?'));
		if (rest.startsWith("/"))
			executor.execute(new RelayPollRequestTask(ctx, request, this, uid, true, relayPollingSessions.get(uid)));
		else
			executor.execute(new RelayPollInitTask(request, this, ctx, uid.length() > 0 ? uid : "xr" + StaticFileHandler.nextId()));
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		if (ctx.getAttachment() instanceof ClientSession && ctx.getChannel().isWritable())
			executor.execute(new ClientFlushTask(ctx, (ClientSession) ctx.getAttachment()));
	}

	// a session without a desktop goes at once; one with a desktop stays for a reloaded page until its timeout
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
	{
		if (ctx.getAttachment() instanceof WebSocketPeer)
		{
			WebSocketPeer session = (WebSocketPeer) ctx.getAttachment();
			if (session.getOutput() == null)
			{
				session.close();
				sessionListener.handleDisconnect(session);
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

	// POST <uploadPath><base64 of the page's hash>/<URL-encoded file name>: the body becomes that file in the session's download folder
	public static void handleUploadRequest(ChannelHandlerContext ctx, HttpRequest request, String url)
	{
		String rest = url.substring(url.indexOf(uploadPath) + uploadPath.length());
		int slash = rest.lastIndexOf('/');
		File folder = slash > 0 ? downloadFolder(rest.substring(0, slash)) : null;
		String name = StaticFileHandler.decodePath(rest.substring(slash + 1));
		// chunked bodies come through MessageAggregator's ChunkQueue, which pauses reading while much is queued
		MessageAggregator aggregator = (MessageAggregator) ctx.getPipeline().get(MessageAggregator.class);
		ChunkQueue queue = request.isChunked() && aggregator != null ? aggregator.uploads : null;
		if (folder == null || request.getMethod() != HttpMethod.POST || name.length() == 0 || name.startsWith(".") || name.contains("/") || name.contains("\\"))
		{
			sendFileAnswer(ctx, request, HttpResponseStatus.FORBIDDEN, "text/plain", "FORBIDDEN");
			return;
		}
		File file = new File(folder, name);
		boolean complete = false;
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				if (queue == null)
				{
					request.getContent().readBytes(out, request.getContent().readableBytes());
					complete = !request.isChunked();
				}
				while (queue != null)
				{
					HttpChunk chunk;
					synchronized (queue.monitor)
					{
						queue.waiting = true;
						while ((chunk = queue.poll()) == null && !queue.closed)
							queue.monitor.wait(5000);
						queue.waiting = false;
					}
					if (chunk == null)
						break;
					chunk.getContent().readBytes(out, chunk.getContent().readableBytes());
					if (chunk.isLast())
					{
						complete = true;
						break;
					}
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("Upload of " + file + " failed: " + e.getMessage());
		}
		if (!complete)
		{
			file.delete();
			ctx.getChannel().close();
			return;
		}
		System.out.println("Uploaded " + file + " (" + file.length() + " bytes)");
		sendFileAnswer(ctx, request, HttpResponseStatus.OK, "text/plain", "OK");
	}

	// GET <folderPath><base64 of the page's hash>: {"folder":"<name>","files":[{"name":"<path in it>","size":n,"time":ms},...]}
	public static void handleFolderRequest(ChannelHandlerContext ctx, HttpRequest request, String url)
	{
		File folder = downloadFolder(url.substring(url.indexOf(folderPath) + folderPath.length()).split("[?#]")[0]);
		if (folder == null)
		{
			sendFileAnswer(ctx, request, HttpResponseStatus.NOT_FOUND, "text/plain", "NOT FOUND");
			return;
		}
		StringBuilder json = new StringBuilder("{\"folder\":\"" + jsonText(folder.getName()) + "\",\"files\":[");
		listFolder(folder, "", json);
		if (json.charAt(json.length() - 1) == ',')
			json.setLength(json.length() - 1);
		sendFileAnswer(ctx, request, HttpResponseStatus.OK, "application/json; charset=UTF-8", json.append("]}").toString());
	}

	// the download folder user.dir/downloads/<logname>_<window> of the session whose hash is given in base64
	private static File downloadFolder(String base64Hash)
	{
		String name = null;
		try
		{
			name = PrintJob.folders.get(new String(Base64.decode(base64Hash), "UTF-8"));
		}
		catch (Exception e)
		{
		}
		if (name == null)
			return null;
		String path = System.getProperty("user.dir") + File.separator + "downloads" + File.separator + name;
		PrintJob.ensureDirectory(path);
		return new File(path);
	}

	private static void listFolder(File folder, String prefix, StringBuilder json)
	{
		File[] files = folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.getName().startsWith("."))
				continue;
			if (file.isDirectory())
				listFolder(file, prefix + file.getName() + "/", json);
			else
				json.append("{\"name\":\"").append(jsonText(prefix + file.getName())).append("\",\"size\":").append(file.length())
						.append(",\"time\":").append(file.lastModified()).append("},");
		}
	}

	private static String jsonText(String text)
	{
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < 32)
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.toString();
	}

	private static void sendFileAnswer(ChannelHandlerContext ctx, HttpRequest request, HttpResponseStatus status, String type, String text)
	{
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, type);
		response.headers().set(HttpHeaders.Names.CACHE_CONTROL, "no-store");
		response.setContent(ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8));
		setContentLength(response, response.getContent().readableBytes());
		ChannelFuture f = ctx.getChannel().write(response);
		if (!isKeepAlive(request) || status != HttpResponseStatus.OK)
			f.addListener(ChannelFutureListener.CLOSE);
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
			webSocketPeers.remove(key, session);
			pollingSessions.remove(key, session);
			relayPeers.remove(key, session);
			relayPollingSessions.remove(key, session);
		}
		if (session.getLabel() != null)
			allSessions.remove(session.getLabel(), session);
	}

	public void removePollingSession(PollingSession session)
	{
		session.close();
		sessionListener.handleDisconnect(session);
	}

	public void removeWebSocketPeer(WebSocketPeer session)
	{
		session.close();
		sessionListener.handleDisconnect(session);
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

	public void forwardToServer(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, String targetServer, String url)
	{
		TunnelTask.forward(ctx, request, targetServer, url);
	}

	// a file under the filesPath marker: the request goes to the web server through a ProxyHandler that makes
	// the answer an attachment named fileName; later requests of the connection are routed again from there
	public void proxyDownload(final ChannelHandlerContext ctx, final MessageEvent e, final HttpRequest request, final String fileName)
	{
		ctx.getPipeline().execute(new Runnable()
		{
			public void run()
			{
				handOver(ctx, e, request, "proxy", new ProxyHandler(ctx.getChannel(), NSIOServer.mainHost, NSIOServer.httpPort, 0, true, false, fileName));
			}
		});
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
		return scriptPrefix + "W.dummy();";
	}
}
