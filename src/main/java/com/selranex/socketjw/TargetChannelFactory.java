package com.selranex.socketjw;

import java.util.concurrent.Executors;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.SocketChannel;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

// The client channel factory of one target, kept in NSIOServer.channelFactories while it is in use.
public final class TargetChannelFactory implements ClientSocketChannelFactory {
	private final String key;
	private final NioClientSocketChannelFactory factory;
	private final ChannelGroup channels = new DefaultChannelGroup();
	volatile boolean used = true;

	TargetChannelFactory(String key) {
		this.key = key;
		this.factory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 1, 1);
	}

	public final SocketChannel newChannel(ChannelPipeline pipeline) {
		used = true;
		SocketChannel channel = factory.newChannel(pipeline);
		channels.add(channel);
		return channel;
	}

	// released when no channel is open and none was made since the last tick
	public final void cleanup() {
		synchronized (NSIOServer.class) {
			if (!channels.isEmpty() || used) {
				used = false;
				return;
			}
			NSIOServer.channelFactories.remove(key, this);
		}
		System.out.println("Client factory released: " + key);
		releaseExternalResources();
	}

	public final void shutdown() {
		factory.shutdown();
	}

	public final void releaseExternalResources() {
		factory.releaseExternalResources();
	}
}
