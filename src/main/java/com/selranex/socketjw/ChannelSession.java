package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public final class ChannelSession extends SimpleChannelUpstreamHandler {
	public volatile long lastActivity = 0L;
	public volatile boolean removed = false;
	public Channel channel;
	public String key = "";
	public String value = "";

	public final void clear() {
		this.channel = null;
	}
}
