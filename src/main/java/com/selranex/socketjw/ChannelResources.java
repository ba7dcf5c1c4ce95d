package com.selranex.socketjw;

final class ChannelResources {
	private BaseClient owner;

	ChannelResources(BaseClient owner) {
		this.owner = owner;
	}

	final void send(String message) {
	}

	final void accept(PollingSession session) {
	}

	final void close() {
		this.owner = null;
	}

	final void release() {
		close();
	}
}
