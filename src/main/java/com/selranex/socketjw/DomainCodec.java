package com.selranex.socketjw;

public final class DomainCodec {
	public final void cleanup() {
	}
}
