package org.jboss.netty.example.http.file;

import java.io.RandomAccessFile;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

final class FileTransfer extends ScheduledTransfer {
	FileTransfer(HttpRequest request, ChannelFuture headerFuture, ByteRange range, long fileLength, StaticFileHandler handler, RandomAccessFile raf, ChannelHandlerContext ctx) {
	}

	@Override
	final void reset() {
	}

	@Override
	final void update(int written, int delta) {
	}

	final void cancel() {
	}
}
