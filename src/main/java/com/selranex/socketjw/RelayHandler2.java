package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

final class RelayHandler2 extends SimpleChannelUpstreamHandler {
	RelayHandler2(Channel clientChannel, String host, int port, boolean h, boolean fwSocks, String connInfo) {
	}
}
