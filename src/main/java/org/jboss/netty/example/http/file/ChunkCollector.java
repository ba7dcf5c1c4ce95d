package org.jboss.netty.example.http.file;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

final class ChunkCollector extends com.selranex.socketjw.ChunkQueue {
	ChunkCollector(Channel channel) {
		super(channel);
	}

	final void collect(HttpChunk chunk) {
		offer(chunk);
	}
}
