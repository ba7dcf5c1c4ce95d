package com.selranex.socketjw;

import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.DefaultChannelPipeline;

public class FlowPipeline extends DefaultChannelPipeline {
	private final AtomicInteger pending = new AtomicInteger(0);
	private volatile boolean readEnabled = true;

	public final boolean isReadEnabled() {
		return readEnabled;
	}

	public final void setReadEnabled(boolean readEnabled) {
		this.readEnabled = readEnabled;
	}

	public final void addPendingBytes(int bytes) {
		pending.addAndGet(bytes);
	}

	public final int pendingBytes() {
		return pending.get();
	}

	// written amounts of an SslHandler channel are ciphertext bytes, so never go below 0
	public final void removePendingBytes(int bytes) {
		pending.updateAndGet(value -> Math.max(0, value - bytes));
	}
}
