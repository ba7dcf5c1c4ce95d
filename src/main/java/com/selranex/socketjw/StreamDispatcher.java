package com.selranex.socketjw;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;

final class StreamDispatcher implements Runnable {
	final Queue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
	volatile int pendingBytes = 0;
	volatile boolean waiting = false;
	volatile boolean started = false;
	volatile boolean running = false;
	volatile boolean wakeRequested = false;
	final Object monitor = new Object();
	final Object lock = new Object();
	private StreamingSession session;

	StreamDispatcher(StreamingSession session) {
		this.session = session;
	}

	final void wakeUp() {
		synchronized (monitor) {
			monitor.notify();
		}
	}

	final void enqueue(String js) {
	}

	@Override
	public final void run() {
	}
}
