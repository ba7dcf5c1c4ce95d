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

// Browser -> target for the relay over XHR: POSTed data= is base64; the first one opens the target connection.
final class OutboundDispatcher implements Runnable {
	final Queue<String> queue = new ConcurrentLinkedQueue<String>();
	volatile boolean stopped = false;
	volatile boolean waiting = false;
	volatile boolean started = false;
	private final Object monitor = new Object();
	private final Object lock = new Object();
	private RelayPollingSession session;

	OutboundDispatcher(RelayPollingSession session) {
		this.session = session;
	}

	final void enqueue(String data) {
		session.resetTimeouts();
		queue.add(data);
		if (waiting)
			wakeUp();
		else if (!started) {
			synchronized (lock) {
				if (!started) {
					started = true;
					new Thread(this).start();
				}
			}
		}
	}

	// a new long poll: answer it with what is queued, or keep it until the target sends
	final void accept(RelayPollingSession session) {
		session.resetTimeouts();
		session.drain(false, false);
	}

	final void wakeUp() {
		synchronized (monitor) {
			monitor.notify();
		}
	}

	@Override
	public final void run() {
		while (!stopped) {
			String message = queue.poll();
			if (message == null) {
				synchronized (monitor) {
					if (queue.isEmpty() && !stopped) {
						waiting = true;
						try {
							monitor.wait(1000);
						} catch (Exception ex) {}
						waiting = false;
					}
				}
				continue;
			}
			byte[] data = Base64.decode(message.trim());
			if (data == null || data.length == 0)
				continue;
			ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(data);
			synchronized (session.outboundLock) {
				if (session.upstreamHandler == null) {
					System.out.println("Jwwebsockify polling connect to " + NSIOServer.rdpHost + ":" + NSIOServer.rdpPort);
					session.pendingBuffers = new LinkedList();
					session.pendingBuffers.add(buffer);
					ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getClientChannelFactory("relay"));
					bootstrap.setOption("tcpNoDelay", true);
					bootstrap.getPipeline().addLast("handler", new RelayPollingUpstreamHandler(session.channel, session));
					ChannelFuture future = bootstrap.connect(new InetSocketAddress(NSIOServer.rdpHost, NSIOServer.rdpPort));
					session.outboundChannel = future.getChannel();
					future.addListener(new RelayPollingConnectListener(session));
				}
				else if (session.pendingBuffers != null) {
					synchronized (session) {
						session.pendingBuffers.add(buffer);
					}
				}
				else
					session.outboundChannel.write(buffer);
			}
		}
		started = false;
	}
}
