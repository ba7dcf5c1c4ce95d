package com.selranex.socketjw;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.ssl.SslHandler;

final class ProxyUtil {
	private ProxyUtil() {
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

	// TLS to the backend, accepting its certificate: the backend is this gateway's own web server (altPort)
	static boolean setupBackendSsl(ChannelPipeline pipeline) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String type) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String type) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			SSLEngine engine = context.createSSLEngine();
			engine.setUseClientMode(true);
			engine.setEnabledProtocols(new String[] { "TLSv1.2" }); // Netty 3's SslHandler mis-reads TLS 1.3 records as a client
			SslHandler ssl = new SslHandler(engine);
			ssl.setIssueHandshake(true);
			pipeline.addFirst("ssl", ssl);
			return true;
		} catch (Exception e) {
			System.out.println("Backend TLS failed: " + e.getMessage());
			return false;
		}
	}
}
