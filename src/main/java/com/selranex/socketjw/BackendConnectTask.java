package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

final class BackendConnectTask implements Runnable {
	private ProxyConnector connector = null;
	private ProxyHandler handler = null;
	private MessageEvent event;
	private ChannelHandlerContext context = null;

	BackendConnectTask(ProxyConnector connector, MessageEvent e, ChannelHandlerContext ctx) {
		this.connector = connector;
		this.event = e;
		this.context = ctx;
	}

	BackendConnectTask(ProxyHandler handler, MessageEvent e) {
		this.handler = handler;
		this.event = e;
	}

	@Override
	public final void run() {
		if (connector != null) connector.connectBackend(event, context);
		else handler.connectUpstream(event);
	}
}
