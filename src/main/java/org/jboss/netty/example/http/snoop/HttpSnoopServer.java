/*
 * Starts Netty HTTP servers whose connections are handled by the pipeline from
 * HttpSnoopPipelineFactory, each with its own boss and worker thread pools. main runs one on a
 * port taken from the command line, while startLocalServer binds a fixed address and port and
 * records them in the static fields.
 */
package org.jboss.netty.example.http.snoop;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * An HTTP server that answers requests in plaintext form.
 *
 */
public class HttpSnoopServer {
	private int port;
	
	/**
	 * Dotted text of the bound address, built by startLocalServer by appending to whatever this
	 * already holds.
	 */
	public static String ipText = "";
	static public int boundPort = 0;

	private HttpSnoopServer(int port) {
		this.port = port;
	}

	public static void startLocalServer(int port)
	{
		ServerBootstrap bootstrap = new ServerBootstrap(
				new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));

		// Set up the pipeline factory.
		bootstrap.setPipelineFactory(new HttpSnoopPipelineFactory());
		
		byte addressBytes[] = new byte[4];
		addressBytes[0] = 127;
		addressBytes[1] = 0;
		addressBytes[2] = 0;
		addressBytes[3] = 2;
		
		// Masking with 0xFF prints each byte as unsigned, so a byte of -1 shows as 255; every
		// value is followed by a dot.
		for(int i = 0; i < 4; i++)
			HttpSnoopServer.ipText = HttpSnoopServer.ipText + (addressBytes[i] & 0xFF) + ".";
		// Drops the trailing dot left by the loop.
		HttpSnoopServer.ipText = HttpSnoopServer.ipText.substring(0, HttpSnoopServer.ipText.length()-1);
		
		HttpSnoopServer.boundPort = 15367;
		InetAddress address = null;
		try
		{
			address = InetAddress.getByAddress(addressBytes);
		}
		catch(Exception ex){}
		
		// Bind and start to accept incoming connections.
		bootstrap.bind(new InetSocketAddress(address, HttpSnoopServer.boundPort));
		
		System.out.println("Handler Server at " + HttpSnoopServer.boundPort + " started!");
	}

	public static void main(String[] args) {
		int port;
		if (args.length > 0) {
			// A non-numeric argument makes parseInt throw NumberFormatException.
			port = Integer.parseInt(args[0]);
		} else {
			port = 8080;
		}
		new HttpSnoopServer(port).run();
	}

	private void run() {
		// Configure the server.
		ServerBootstrap bootstrap = new ServerBootstrap(
				new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));

		// Set up the pipeline factory.
		bootstrap.setPipelineFactory(new HttpSnoopPipelineFactory());

		// Bind and start to accept incoming connections.
		bootstrap.bind(new InetSocketAddress(port));
	}
}
