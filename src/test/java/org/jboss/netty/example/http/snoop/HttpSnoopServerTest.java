package org.jboss.netty.example.http.snoop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.selranex.socketjw.NSIOServer;

class HttpSnoopServerTest {

	@Test
	void answersVersionProbe() throws Exception {
		HttpSnoopServer.startLocalServer(0);

		try (Socket s = new Socket("127.0.0.2", 15367)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET /w0jw HTTP/1.1\r\nHost: 127.0.0.2\r\n\r\n".getBytes("US-ASCII"));
			s.getOutputStream().flush();
			// a keep-alive request: the response ends after its Content-Length
			String reply = "";
			while (!reply.endsWith(NSIOServer.version))
				reply += (char) s.getInputStream().read();
			assertTrue(reply.startsWith("HTTP/1.1 200 OK"), reply);
			assertEquals(NSIOServer.version, reply.substring(reply.indexOf("\r\n\r\n") + 4));
		}
	}
}
