package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.selranex.socketjw.base64.Base64;

// The TCP relay to rdpHost:rdpPort (a local echo server) over WebSocket and over XHR polls; a timer tick is 250 ms.
class RelayTest {
	static AtomicInteger accepted = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		GatewayTest.start("rdpHost=127.0.0.1\nrdpPort=" + startEcho() + "\ntimerPeriod=250\n");
	}

	// echoes each connection; "CLOSE" in the data closes it after the echo
	static int startEcho() throws Exception {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					final Socket c = server.accept();
					accepted.incrementAndGet();
					new Thread(() -> {
						try (Socket s = c) {
							byte[] b = new byte[65536];
							int n;
							while ((n = s.getInputStream().read(b)) > 0) {
								s.getOutputStream().write(b, 0, n);
								if (new String(b, 0, n, "ISO-8859-1").contains("CLOSE"))
									break;
							}
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	static Socket ws(String path) throws Exception {
		Socket s = new Socket("127.0.0.1", GatewayTest.publicPort);
		s.setSoTimeout(10000);
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: a\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
		String head = "";
		while (!head.endsWith("\r\n\r\n"))
			head += (char) s.getInputStream().read();
		assertTrue(head.startsWith("HTTP/1.1 101"), head);
		return s;
	}

	// a masked text frame (mask 0)
	static void send(Socket s, byte[] data) throws Exception {
		byte[] text = Base64.encode(data).getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x81);
		if (text.length < 126) {
			out.write(0x80 | text.length);
		} else {
			out.write(0x80 | 126);
			out.write(text.length >> 8);
			out.write(text.length & 255);
		}
		out.write(new byte[4]);
		out.write(text);
		s.getOutputStream().write(out.toByteArray());
	}

	static String frame(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		in.readUnsignedByte();
		int n = in.readUnsignedByte() & 127;
		if (n == 126)
			n = in.readUnsignedShort();
		else if (n == 127)
			n = (int) in.readLong();
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	// decoded data frames until length bytes came, skipping the W.* scripts
	static byte[] data(Socket s, int length) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (out.size() < length) {
			String text = frame(s);
			if (!text.startsWith("W."))
				out.write(Base64.decode(text));
		}
		return out.toByteArray();
	}

	@Test
	void webSocketRelayEchoesReattachesAndReportsTheClose() throws Exception {
		int before = accepted.get();
		Socket first = ws("/socket.io/relay/t1");
		send(first, "hello".getBytes());
		assertEquals("hello", new String(data(first, 5)));
		byte[] big = new byte[300000];
		new java.util.Random(2).nextBytes(big);
		Socket second = ws("/socket.io/relay/t1");
		first.close();
		for (int i = 0; i < big.length; i += 40000)
			send(second, java.util.Arrays.copyOfRange(big, i, Math.min(big.length, i + 40000)));
		Thread.sleep(1000);
		assertArrayEquals(big, data(second, big.length));
		assertEquals(before + 1, accepted.get());
		send(second, "CLOSE".getBytes());
		assertEquals("CLOSE", new String(data(second, 5)));
		String script = frame(second);
		while (script.equals("W.dummy();"))
			script = frame(second);
		assertEquals("W.aS();", script);
		second.close();
	}

	@Test
	void keepAliveSendsDummiesAndDropsAnIdleRelay() throws Exception {
		Socket s = ws("/socket.io/relay/idle");
		assertEquals("W.dummy();", frame(s));
		BrowserCommandHandler handler = (BrowserCommandHandler) NSIOServer.commandHandler;
		assertTrue(handler.relayPeers.containsKey("idle"));
		long start = System.currentTimeMillis();
		try {
			while (true)
				frame(s);
		} catch (java.io.EOFException e) {
		}
		assertTrue(System.currentTimeMillis() - start > 2000);
		for (int i = 0; i < 20 && handler.relayPeers.containsKey("idle"); i++)
			Thread.sleep(50);
		assertFalse(handler.relayPeers.containsKey("idle"));
	}

	static String post(String uid, byte[] data) throws Exception {
		String body = "data=" + URLEncoder.encode(Base64.encode(data), "UTF-8");
		return GatewayTest.http("POST " + BrowserCommandHandler.relayPollingPath + "/" + uid + " HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ body.length(), body);
	}

	@Test
	void xhrRelayEchoesThroughPolls() throws Exception {
		String uid = new String(GatewayTest.body(GatewayTest.get("GET " + BrowserCommandHandler.relayPollingPath + " HTTP/1.1")));
		assertTrue(uid.startsWith("xr"), uid);
		assertTrue(post(uid, "over xhr".getBytes()).startsWith("HTTP/1.1 200"));
		post(uid, "CLOSE".getBytes());
		String all = "";
		while (!all.contains("W.aS();"))
			all += new String(GatewayTest.body(GatewayTest.get("GET " + BrowserCommandHandler.relayPollingPath + "/" + uid + " HTTP/1.1")));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (String item : all.split(";"))
			if (item.length() > 0 && !item.startsWith("W."))
				got.write(Base64.decode(item));
		assertEquals("over xhrCLOSE", got.toString());
		assertTrue(GatewayTest.get("GET " + BrowserCommandHandler.relayPollingPath + "/unknown HTTP/1.1").startsWith("HTTP/1.1 404"));
	}
}
