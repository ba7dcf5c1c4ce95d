package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelPipeline;

final class ClientSession2 {
	private ClientSession2() {
	}

	// only GET and POST are sniffed: the callers take the path at offset 4 or 5
	static boolean isHttpRequest(int b0, int b1, ChannelBuffer m) {
		int n = m.readableBytes();
		int i = m.readerIndex();
		if (b0 == 'G' && b1 == 'E')
			return n > 3 && m.getByte(i + 2) == 'T' && m.getByte(i + 3) == ' ';
		if (b0 == 'P' && b1 == 'O')
			return n > 4 && m.getByte(i + 2) == 'S' && m.getByte(i + 3) == 'T' && m.getByte(i + 4) == ' ';
		return false;
	}

	// "/~~name" gives 2, "/~-name" gives 1, from bytes 5, 6, 7 of a GET or POST request line
	static int detectRequestType(int b5, int b6, int b7) {
		if (b5 == '~' && (b6 == '~' || b6 == '-'))
			return b6 == '~' ? 2 : 1;
		if (b5 == '/' && b6 == '~' && (b7 == '~' || b7 == '-'))
			return b7 == '~' ? 2 : 1;
		return 0;
	}

	static boolean setupBackendSsl(ChannelPipeline pipeline) {
		return false;
	}
}
