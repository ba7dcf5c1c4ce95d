package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelPipeline;

final class ClientSession2 {
	private ClientSession2() {
	}

	static boolean isHttpRequest(int b0, int b1, ChannelBuffer m) {
		return false;
	}

	static int detectRequestType(int b5, int b6, int b7) {
		return 0;
	}

	static boolean setupBackendSsl(ChannelPipeline pipeline) {
		return false;
	}
}
