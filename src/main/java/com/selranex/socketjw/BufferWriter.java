package com.selranex.socketjw;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;

import com.selranex.socketjw.base64.Base64;

// Target -> browser: every received chunk goes out as one base64 text frame, scripts (W.aS();) after the data.
// The target is not read while 50000 bytes or more wait or the browser channel is not writable.
final class BufferWriter implements Runnable {
	final Queue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
	final Queue<String> scripts = new ConcurrentLinkedQueue<String>();
	volatile int pendingBytes = 0;
	volatile boolean waiting = false;
	volatile boolean started = false;
	volatile boolean running = false;
	final Object monitor = new Object();
	final Object lock = new Object();
	private RelayPeer peer;

	BufferWriter(RelayPeer peer) {
		this.peer = peer;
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
		while (peer.connected) {
			Channel channel = peer.channel;
			boolean writable = channel.isOpen() && channel.isWritable();
			Channel outbound = peer.outboundChannel;
			if (outbound != null && outbound.isReadable() == (pendingBytes >= 50000 || !writable))
				ChannelUtil.setReadableSync(outbound, !outbound.isReadable(), peer.outboundLock);
			if (!writable || (queue.isEmpty() && scripts.isEmpty())) {
				synchronized (monitor) {
					writable = channel.isOpen() && channel.isWritable() && channel == peer.channel;
					if (!writable || (queue.isEmpty() && scripts.isEmpty())) {
						if (queue.isEmpty())
							pendingBytes = 0;
						waiting = true;
						try {
							monitor.wait(1000);
						} catch (Exception ex) {}
						waiting = false;
					}
				}
				continue;
			}
			ChannelBuffer buffer = queue.poll();
			if (buffer != null) {
				byte[] data = new byte[buffer.readableBytes()];
				buffer.readBytes(data);
				pendingBytes -= data.length;
				peer.sendText(Base64.encode(data), false);
				peer.resetTimeouts();
			}
			else
				peer.sendText(scripts.poll(), false);
		}
		running = false;
		started = false;
	}
}
