package com.selranex.socketjw;

import org.jboss.netty.handler.codec.http.HttpChunkAggregator;

final class MessageAggregator extends HttpChunkAggregator {
	MessageAggregator(int maxContentLength) {
		super(maxContentLength);
	}
}
