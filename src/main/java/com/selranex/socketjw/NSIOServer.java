package com.selranex.socketjw;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.example.http.file.HttpStaticFileServer;
import org.jboss.netty.example.http.snoop.HttpSnoopServer;
import org.jboss.netty.handler.ssl.SslHandler;

import com.selranex.socketjw.base64.Base64;
import com.selranex.socketjw.flashpolicy.FlashPolicyServer;

public final class NSIOServer {

	public static String version = "v3.85";
	public static String mainHost = "127.0.0.1";
	public static String httpHost = mainHost;
	public static int httpPort = 8081;
	public static int publicPort = 8080;
	public static int altPort = 0;
	public static String label = "";
	public static String rdpHost = "127.0.0.1";
	public static int rdpPort = 3389;
	public static String forwardHost = "";
	public static int[] forwardPorts = new int[2];
	public static String serverSpec = "";
	private static String basePath = System.getProperty("user.dir") + File.separator;
	public static String appDirectory = getBasePath();
	public static String credentials = "";
	public static long credentialsModified = 0L;
	public static BufferedImage[] keyImages;
	public static int maxBufferSize = 1024 * 1024;
	public static int chunkSize = 64 * 1024;
	public static boolean webServerEnabled = true;
	public static boolean disableThirdPermMoved = false;
	public static boolean disableXForward = false;
	public static boolean disableIpBalanceHeader = false;
	public static boolean hasForwards = false;
	public static Map<String, Object[]> forwards = new ConcurrentHashMap<String, Object[]>();
	public static Map<String, String> portMap = new ConcurrentHashMap<String, String>();
	public static ConcurrentHashMap<Channel, ChannelSession> channelSessions = new ConcurrentHashMap<Channel, ChannelSession>();
	public static Map<String, TargetChannelFactory> channelFactories = new ConcurrentHashMap<String, TargetChannelFactory>();
	public static ChannelHandler commandHandler;
	public static final ExecutorService executor = Executors.newCachedThreadPool();
	private static SSLContext sslContext;

	private static Properties props = new Properties();

	private static String get(String key, String value)
	{
		return props.getProperty(key, value).trim();
	}

	private static int get(String key, int value)
	{
		return Integer.parseInt(get(key, "" + value));
	}

	private static boolean get(String key, boolean value)
	{
		return Boolean.parseBoolean(get(key, "" + value));
	}

	public static void main(String[] args) throws Exception
	{
		File file = new File(args.length > 0 ? args[0] : "socketjw.properties");
		if (file.exists())
		{
			FileInputStream in = new FileInputStream(file);
			props.load(in);
			in.close();
		}
		String publicHost = get("publicHost", "0.0.0.0");
		publicPort = get("publicPort", publicPort);
		mainHost = get("mainHost", mainHost);
		httpHost = get("httpHost", mainHost);
		httpPort = get("httpPort", httpPort);
		altPort = get("altPort", altPort);
		label = get("label", label);
		rdpHost = get("rdpHost", rdpHost);
		rdpPort = get("rdpPort", rdpPort);
		forwardHost = get("forwardHost", forwardHost);
		forwardPorts[0] = get("forwardPort1", 0);
		forwardPorts[1] = get("forwardPort2", 0);
		serverSpec = get("serverSpec", serverSpec);
		maxBufferSize = get("maxBufferSize", maxBufferSize);
		chunkSize = get("chunkSize", chunkSize);
		webServerEnabled = get("webServerEnabled", webServerEnabled);
		disableThirdPermMoved = get("disableThirdPermMoved", disableThirdPermMoved);
		disableXForward = get("disableXForward", disableXForward);
		disableIpBalanceHeader = get("disableIpBalanceHeader", disableIpBalanceHeader);
		for (String key : props.stringPropertyNames())
		{
			if (key.startsWith("forward."))
			{
				String target = get(key, "");
				int colon = target.lastIndexOf(':');
				forwards.put("localhost/~~" + key.substring(8), new Object[] { target.substring(0, colon), new int[] { Integer.parseInt(target.substring(colon + 1)) } });
				hasForwards = true;
			}
		}
		basePath = new File(get("basePath", basePath)).getAbsolutePath() + File.separator;
		appDirectory = basePath;
		HttpStaticFileServer.rootPath = new File(get("webRoot", System.getProperty("user.dir"))).getAbsolutePath();
		keyImages = new BufferedImage[] {
				ImageIO.read(new File(HttpStaticFileServer.rootPath, "html5/imgs/key/key1.png")),
				ImageIO.read(new File(HttpStaticFileServer.rootPath, "html5/imgs/key/key0.png")) };
		// the preload menu with every key on is the first key image itself
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(keyImages[0], "png", png);
		BrowserCommandHandler.preloadMenuScript = "W.setPreloadMenu('html5/imgs/key/nicemouse','" + Base64.encode(png.toByteArray()) + "','"
				+ keyImages[0].getWidth() + "','" + keyImages[0].getHeight() + "');";

		String keyStore = get("keyStore", "");
		if (keyStore.length() > 0)
		{
			char[] password = get("keyStorePassword", "").toCharArray();
			KeyStore store = KeyStore.getInstance(new File(keyStore), password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keys.getKeyManagers(), null, null);
		}

		BrowserCommandHandler handler = new BrowserCommandHandler();
		commandHandler = handler;

		HttpStaticFileServer.start(mainHost, httpPort);
		HttpSnoopServer.startLocalServer(0);
		FlashPolicyServer.start(get("policyPort", 843));

		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(executor, executor));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				CustomPipeline pipeline = new CustomPipeline();
				pipeline.pipeName = "public";
				pipeline.active = true;
				if (sslContext != null)
				{
					SSLEngine engine = sslContext.createSSLEngine();
					engine.setUseClientMode(false);
					pipeline.addLast("ssl", new SslHandler(engine));
					pipeline.label = ",ssl";
				}
				pipeline.addLast("session", new ChannelSession());
				pipeline.addLast("handler", new SimpleChannelUpstreamHandler() {
					@Override
					public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						Channel ch = ctx.getChannel();
						CustomPipeline cp = (CustomPipeline) ctx.getPipeline();
						cp.remoteAddress = ((InetSocketAddress) ch.getRemoteAddress()).getAddress().getHostAddress();
						cp.localAddress = ((InetSocketAddress) ch.getLocalAddress()).getAddress().getHostAddress() + ":" + publicPort;
						cp.replace(this, "handler", new ProxyConnector(ch, mainHost, httpPort, 0));
					}
				});
				return pipeline;
			}
		});
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.bind(new InetSocketAddress(publicHost, publicPort));
		System.out.println("Gateway " + version + " at " + publicHost + ":" + publicPort + " started!");

		int period = get("timerPeriod", 5000);
		Timer timer = new Timer("socketjw timer", true);
		timer.schedule(new PollingTimeoutTask(handler), period, period);
		timer.schedule(new WebSocketTimeoutTask(handler), period, period);
		timer.schedule(new RelayTimeoutTask(handler), period, period);
		timer.schedule(new ZeroDataCleanupTask(), period, period);
	}

	public static String getBasePath()
	{
		return basePath;
	}

	public static boolean isPortInUse(int port)
	{
		try
		{
			new ServerSocket(port).close();
			return false;
		}
		catch (Exception e)
		{
			return true;
		}
	}

	public static synchronized ClientSocketChannelFactory getClientChannelFactory(String key)
	{
		TargetChannelFactory factory = channelFactories.get(key);
		if (factory == null)
		{
			factory = new TargetChannelFactory(key);
			channelFactories.put(key, factory);
		}
		factory.used = true;
		return factory;
	}
}
