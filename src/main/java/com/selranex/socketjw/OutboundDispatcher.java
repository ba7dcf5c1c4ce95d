package com.selranex.socketjw;

final class OutboundDispatcher implements Runnable {
	volatile boolean wakeFlag = false;
	private final Object monitor = new Object();
	private StreamingSession session;

	OutboundDispatcher(StreamingSession session) {
		this.session = session;
	}

	final void enqueue(String data) {
	}

	final void accept(StreamingSession session) {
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
