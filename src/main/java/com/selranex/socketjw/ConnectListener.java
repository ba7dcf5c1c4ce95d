package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;

final class ConnectListener implements ChannelFutureListener {
	ConnectListener(ProxyHandler ph, MessageEvent e) {
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
	}
}
