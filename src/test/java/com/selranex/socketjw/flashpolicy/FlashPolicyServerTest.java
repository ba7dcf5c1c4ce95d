package com.selranex.socketjw.flashpolicy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import com.selranex.socketjw.NSIOServer;

class FlashPolicyServerTest {

	@Test
	void answersPolicyRequestAndCloses() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		FlashPolicyServer.start(port);

		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write("<policy-file-request/>".getBytes("US-ASCII"));
			s.getOutputStream().flush();
			// readAllBytes returns only when the server has closed the connection
			String reply = new String(s.getInputStream().readAllBytes(), "US-ASCII");
			assertTrue(reply.contains("cross-domain-policy"), reply);
			// sockets to the gateway's public port only, not to every port of the host
			assertTrue(reply.contains("to-ports=\"" + NSIOServer.publicPort + "\""), reply);
		}
	}
}
