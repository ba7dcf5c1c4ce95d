package org.jboss.netty.example.http.file;

import java.io.File;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;

final class FileWorker implements Runnable {
	volatile ChunkCollector collector = null;

	FileWorker(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, StaticFileHandler handler, File file, String filePath) {
	}

	final void start() {
	}

	final void stop() {
	}

	@Override
	public final void run() {
	}
}
