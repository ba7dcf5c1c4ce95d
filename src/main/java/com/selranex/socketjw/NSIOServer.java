package com.selranex.socketjw;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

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
	public static int[] ports = new int[2];
	public static String serverSpec = "";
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
	public static Map<String, DomainCodec> domainCache = new ConcurrentHashMap<String, DomainCodec>();
	public static ChannelHandler settings;
	public static final ExecutorService executor = Executors.newCachedThreadPool();
	private static ClientSocketChannelFactory clientFactory;

	public static String getBasePath()
	{
		return System.getProperty("user.dir") + File.separator;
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
		if (clientFactory == null)
			clientFactory = new NioClientSocketChannelFactory(executor, executor);
		return clientFactory;
	}
}
