package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;

import com.selranex.socketjw.base64.Base64;

// Browser -> target: the relay's text frames are base64; the first one opens the target connection.
final class OutboundWriter implements Runnable {
	final Queue<String> queue = new ConcurrentLinkedQueue<String>();
	volatile boolean waiting = false;
	volatile boolean started = false;
	final Object monitor = new Object();
	final Object lock = new Object();
	private RelayPeer peer;

	OutboundWriter(RelayPeer peer) {
		this.peer = peer;
	}

	final void wakeUp() {
		synchronized (monitor) {
			monitor.notify();
		}
	}

	@Override
	public final void run() {
		while (peer.connected) {
			String message = queue.poll();
			if (message == null) {
				synchronized (monitor) {
					if (queue.isEmpty()) {
						waiting = true;
						try {
							monitor.wait(1000);
						} catch (Exception ex) {}
						waiting = false;
					}
				}
				continue;
			}
			peer.resetTimeouts();
			byte[] data = Base64.decode(message.trim());
			if (data == null || data.length == 0)
				continue;
			ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(data);
			synchronized (peer.outboundLock) {
				if (peer.upstreamHandler == null) {
					System.out.println("Jwwebsockify connect to " + NSIOServer.rdpHost + ":" + NSIOServer.rdpPort);
					peer.pendingBuffers = new LinkedList();
					peer.pendingBuffers.add(buffer);
					ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getClientChannelFactory("relay"));
					bootstrap.setOption("tcpNoDelay", true);
					bootstrap.getPipeline().addLast("handler", new RelayUpstreamHandler(peer.channel, peer));
					ChannelFuture future = bootstrap.connect(new InetSocketAddress(NSIOServer.rdpHost, NSIOServer.rdpPort));
					peer.outboundChannel = future.getChannel();
					future.addListener(new RelayConnectListener(peer));
				}
				else if (peer.pendingBuffers != null) {
					synchronized (peer) {
						peer.pendingBuffers.add(buffer);
					}
				}
				else {
					peer.outboundChannel.write(buffer);
					if (!peer.outboundChannel.isWritable())
						ChannelUtil.setReadable(peer.channel, false);
				}
			}
		}
		started = false;
	}
}
