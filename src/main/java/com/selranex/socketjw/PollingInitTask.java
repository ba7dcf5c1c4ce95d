package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

final class PollingInitTask implements Runnable {
	private HttpRequest request;
	private BrowserCommandHandler server;
	private ChannelHandlerContext context;
	private String uid = "";
	PollingInitTask(HttpRequest request, BrowserCommandHandler server, ChannelHandlerContext context, String uid)
	{
		this.request = request;
		this.server = server;
		this.context = context;
		this.uid = uid;
	}
	@Override
	public final void run() {
		if (server.pollingSessions.get(uid) != null)
		{
			System.out.println("UID polling already present: " + uid);
			return;
		}
		PollingSession newSession = new PollingSession(context, uid, server, request);
		server.pollingSessions.put(uid, newSession);
		try {
			newSession.sendResponse(request, uid, context);
			server.sessionListener.sendClientSetup(newSession);
		} catch (Throwable t) {
			// not set up: a later request for this uid starts again
			server.pollingSessions.remove(uid, newSession);
		}
	}
}
