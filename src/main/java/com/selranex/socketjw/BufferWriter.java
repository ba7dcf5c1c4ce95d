package com.selranex.socketjw;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;

final class BufferWriter implements Runnable {
	final Queue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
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
	}

	@Override
	public final void run() {
	}
}
