/*
 * Starts a Netty server that answers Flash socket policy requests, with one cached pool for
 * accepting and one for I/O, and a pipeline built for each connection; main listens on port 888.
 */
package com.selranex.socketjw.flashpolicy;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class FlashPolicyServer {
	
	private static ServerBootstrap bootstrap;
	
	public static void start(int port) {
		// Configure the server.
        bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));

        // Set up the event pipeline factory.
        bootstrap.setPipelineFactory(new PolicyPipelineFactory());

        // The child. prefix applies the option to each accepted connection, not to the listening
        // socket.
        bootstrap.setOption("child.tcpNoDelay", true);            
        bootstrap.bind(new InetSocketAddress(port));
	}
	
	public static void main(String args[]) {
		new FlashPolicyServer();
		start(888);
	}
	
}
