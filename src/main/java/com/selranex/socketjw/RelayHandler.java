package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

final class RelayHandler extends SimpleChannelUpstreamHandler {
	RelayHandler(Channel inboundChannel, ProxyHandler ph, boolean rewriteHeader) {
	}
}
