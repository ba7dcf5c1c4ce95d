package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.selranex.socketjw.base64.Base64;

// The framed multiplexer behind tunnelPath, its forwarding to the gateway named in ;server=, and PacketReader's reassembly.
class TunnelTest {
	static int echoPort;

	@BeforeAll
	static void start() throws Exception {
		echoPort = RelayTest.startEcho();
		GatewayTest.start("rdpHost=127.0.0.1\nrdpPort=" + echoPort + "\n");
	}

	static byte[] frame(String tag, char command, String body) {
		ChannelBuffer b = CallHandler.frame(tag, command, body.getBytes(), 0, body.length());
		byte[] bytes = new byte[b.readableBytes()];
		b.readBytes(bytes);
		return bytes;
	}

	static byte[] join(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part);
		return out.toByteArray();
	}

	static Socket open(String server) throws Exception {
		Socket s = new Socket("127.0.0.1", GatewayTest.publicPort);
		s.setSoTimeout(10000);
		String params = Base64.encode(("call;server=" + server + ";timing=5").getBytes());
		s.getOutputStream().write(("GET " + BrowserCommandHandler.tunnelPath + params + " HTTP/1.1\r\nHost: a\r\n\r\n").getBytes());
		String head = "";
		while (!head.endsWith("\r\n\r\n"))
			head += (char) s.getInputStream().read();
		assertTrue(head.startsWith("HTTP/1.1 200"), head);
		return s;
	}

	// reads reply frames until every tag in want has its text; a 'c' reply adds "<closed>"
	static Map<String, String> replies(Socket s, Map<String, String> want) throws Exception {
		Map<String, String> got = new HashMap<String, String>();
		Pattern header = Pattern.compile("^\\\\\\^/(\\d+)(.)\\|\\](\\d+)\\[");
		InputStream in = s.getInputStream();
		String buf = "";
		while (!got.keySet().containsAll(want.keySet()) || want.entrySet().stream().anyMatch(e -> !got.get(e.getKey()).equals(e.getValue()))) {
			byte[] b = new byte[4096];
			buf += new String(b, 0, in.read(b), "ISO-8859-1");
			Matcher m;
			while ((m = header.matcher(buf)).find() && buf.length() >= Integer.parseInt(m.group(3))) {
				int n = Integer.parseInt(m.group(3));
				String body = m.group(2).equals("c") ? "<closed>" : buf.substring(m.end(), n);
				got.merge(m.group(1), body, String::concat);
				buf = buf.substring(n);
			}
		}
		return got;
	}

	@Test
	void framedCallsEchoOnTheirOwnTags() throws Exception {
		try (Socket s = open("")) {
			s.getOutputStream().write(join(frame("1", '@', ""), frame("22", '@', "127.0.0.1:" + echoPort)));
			// a call to any other host:port than the desktop is closed at once
			s.getOutputStream().write(frame("4", '@', "127.0.0.1:" + GatewayTest.publicPort));
			assertEquals("<closed>", replies(s, Map.of("4", "<closed>")).get("4"));
			byte[] data = join(frame("1", '!', "first call"), frame("22", '!', "second call"));
			s.getOutputStream().write(data, 0, 7);
			Thread.sleep(100);
			s.getOutputStream().write(data, 7, data.length - 7);
			assertEquals(Map.of("1", "first call", "22", "second call"), replies(s, Map.of("1", "first call", "22", "second call")));
			s.getOutputStream().write(join(frame("1", 'c', ""), frame("22", '!', "CLOSE")));
			assertEquals("CLOSE<closed>", replies(s, Map.of("22", "CLOSE<closed>")).get("22"));
		}
	}

	@Test
	void forwardsToTheGatewayNamedInServer() throws Exception {
		// the gateway named is this one: it gets the request with ;server= emptied and answers it itself
		try (Socket s = open("127.0.0.1:" + GatewayTest.publicPort)) {
			s.getOutputStream().write(join(frame("3", '@', ""), frame("3", '!', "forwarded")));
			assertEquals("forwarded", replies(s, Map.of("3", "forwarded")).get("3"));
		}
	}

	static String pending(CallHandler call) {
		String text = "";
		synchronized (call) {
			for (ChannelBuffer b : call.pending)
				text += b.toString(java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		return text;
	}

	@Test
	void packetReaderReassemblesSplitJoinedAndCorruptFrames() throws Exception {
		ServerContext context = new ServerContext(null);
		CallHandler call = new CallHandler(context, "7", "\\^/7@|]8[".getBytes(), 8);
		byte[] split = frame("7", '!', "split|");
		for (int[] part : new int[][] { { 0, 1 }, { 1, 5 }, { 6, 4 }, { 10, split.length - 10 } }) {
			byte[] chunk = java.util.Arrays.copyOfRange(split, part[0], part[0] + part[1]);
			context.reader.enqueue(chunk, chunk.length);
			Thread.sleep(60);
		}
		byte[] joined = join(frame("7", '!', "one|"), frame("7", '!', "two|"), frame("8", '!', "unknown tag|"));
		context.reader.enqueue(joined, joined.length);
		byte[] corrupt = join("x".repeat(200).getBytes(), frame("7", '!', "restored|"));
		context.reader.enqueue(corrupt, corrupt.length);
		// a header without a length, then one whose length is shorter than itself: both dropped
		byte[] bad = join("\\^/7!|][".getBytes(), "x".repeat(150).getBytes(), "\\^/7!|]3[".getBytes(), frame("7", '!', "again|"));
		context.reader.enqueue(bad, bad.length);
		byte[] last = frame("7", '!', "last");
		context.reader.enqueue(last, last.length);
		for (int i = 0; i < 100 && !pending(call).endsWith("last"); i++)
			Thread.sleep(50);
		assertEquals("split|one|two|restored|again|last", pending(call));
		byte[] close = frame("7", 'c', "");
		context.reader.enqueue(close, close.length);
		for (int i = 0; i < 100 && !call.closed; i++)
			Thread.sleep(50);
		assertTrue(call.closed);
		assertNull(context.callHandlers.get("7"));
		context.reader.stopped = true;
	}
}
