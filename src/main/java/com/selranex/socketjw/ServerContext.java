package com.selranex.socketjw;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;

final class ServerContext {
	final Map<String, CallHandler> callHandlers = new ConcurrentHashMap<String, CallHandler>();
	Channel channel;

	final void write(ChannelBuffer data) {
		channel.write(data);
	}
}
