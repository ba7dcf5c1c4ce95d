package com.selranex.socketjw;

final class CallHandler extends Thread {
	volatile boolean closed = false;
	private ServerContext context;
	private String tag;

	CallHandler(ServerContext context, String tag, byte[] frame, int bodyStart) {
		this.context = context;
		this.tag = tag;
	}

	final void receive(byte[] frame, int bodyStart) {
	}

	final void close() {
		this.closed = true;
	}
}
