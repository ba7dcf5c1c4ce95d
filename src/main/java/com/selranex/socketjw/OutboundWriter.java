package com.selranex.socketjw;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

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
	}
}
