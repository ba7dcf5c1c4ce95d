package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;

import com.selranex.socketjw.base64.Base64;

// Target -> browser for the relay over XHR: while a poll waits, the queued data goes to it as "<base64>;",
// scripts (W.aS();) after the data. The target is not read while 50000 bytes or more wait.
final class StreamDispatcher implements Runnable {
	final Queue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
	final Queue<String> scripts = new ConcurrentLinkedQueue<String>();
	volatile int pendingBytes = 0;
	volatile boolean waiting = false;
	volatile boolean started = false;
	volatile boolean running = false;
	volatile boolean stopped = false;
	final Object monitor = new Object();
	final Object lock = new Object();
	private RelayPollingSession session;

	StreamDispatcher(RelayPollingSession session) {
		this.session = session;
	}

	final void wakeUp() {
		synchronized (monitor) {
			monitor.notify();
		}
	}

	final void enqueue(String js) {
		scripts.add(js);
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

	@Override
	public final void run() {
		running = true;
		while (!stopped) {
			Channel outbound = session.outboundChannel;
			if (outbound != null && outbound.isReadable() == pendingBytes >= 50000)
				ChannelUtil.setReadableSync(outbound, !outbound.isReadable(), session.outboundLock);
			boolean polled;
			synchronized (session.lock) {
				polled = session.pollWaiting;
			}
			if (!polled || (queue.isEmpty() && scripts.isEmpty())) {
				synchronized (monitor) {
					if (queue.isEmpty())
						pendingBytes = 0;
					synchronized (session.lock) {
						polled = session.pollWaiting;
					}
					if (!stopped && (!polled || (queue.isEmpty() && scripts.isEmpty()))) {
						waiting = true;
						try {
							monitor.wait(1000);
						} catch (Exception ex) {}
						waiting = false;
					}
				}
				continue;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ChannelBuffer buffer;
			while (data.size() < 65536 && (buffer = queue.poll()) != null) {
				byte[] bytes = new byte[buffer.readableBytes()];
				buffer.readBytes(bytes);
				data.write(bytes, 0, bytes.length);
				pendingBytes -= bytes.length;
			}
			String text = data.size() > 0 ? Base64.encode(data.toByteArray()) + ";" : "";
			String js;
			while (queue.isEmpty() && (js = scripts.poll()) != null)
				text += js;
			session.sendText(text, false);
		}
		running = false;
		started = false;
	}
}
