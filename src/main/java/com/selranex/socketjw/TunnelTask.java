package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

final class TunnelTask implements Runnable {
	private ChannelHandlerContext context;
	private String params;
	private BrowserCommandHandler server;
	private HttpRequest request;
	private long startTime;

	TunnelTask(ChannelHandlerContext context, String params, BrowserCommandHandler server, HttpRequest request, long startTime) {
		this.context = context;
		this.params = params;
		this.server = server;
		this.request = request;
		this.startTime = startTime;
	}

	@Override
	public final void run() {
	}
}
