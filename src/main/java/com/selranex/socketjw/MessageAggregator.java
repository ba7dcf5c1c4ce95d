package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;

// aggregates requests up to maxContentLength, except chunked uploads: their request goes on at once
// and their chunks into the ChunkQueue that BrowserCommandHandler.handleUploadRequest takes them from
final class MessageAggregator extends HttpChunkAggregator {
	volatile ChunkQueue uploads = null;
	private boolean uploading = false;

	MessageAggregator(int maxContentLength) {
		super(maxContentLength);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof HttpRequest && ((HttpRequest) msg).isChunked() && ((HttpRequest) msg).getUri().contains(BrowserCommandHandler.uploadPath)) {
			uploads = new ChunkQueue(ctx.getChannel());
			uploading = true;
			ctx.sendUpstream(e);
		} else if (uploading && msg instanceof HttpChunk) {
			if (((HttpChunk) msg).isLast())
				uploading = false;
			uploads.offer(msg);
		} else {
			super.messageReceived(ctx, e);
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		ChunkQueue queue = uploads;
		if (queue != null)
			queue.abort();
		super.channelClosed(ctx, e);
	}
}
