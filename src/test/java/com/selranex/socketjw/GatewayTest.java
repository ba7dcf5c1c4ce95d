package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Starts the gateway as its README does (settings file, web root) and talks to its public port.
class GatewayTest {
	static int publicPort, httpPort, policyPort, forwardPort;
	static Path root;
	static byte[] big = new byte[3 * 1024 * 1024];

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		start("");
	}

	static void start(String settings) throws Exception {
		publicPort = freePort();
		httpPort = freePort();
		policyPort = freePort();
		forwardPort = freePort();
		root = Files.createTempDirectory("webroot");
		Files.write(root.resolve("index.html"), "<html>index page</html>".getBytes());
		new Random(1).nextBytes(big);
		Files.write(root.resolve("big.bin"), big);
		Files.createDirectories(root.resolve("html5/imgs/key"));
		for (String key : new String[] { "key0.png", "key1.png" })
			Files.copy(new File("web/html5/imgs/key/" + key).toPath(), root.resolve("html5/imgs/key/" + key));
		Path cgi = Files.createDirectories(root.resolve("cgi-bin")).resolve("echo.sh");
		Files.write(cgi, "#!/bin/sh\nprintf 'Content-Type: text/plain\\r\\n\\r\\n'\necho \"$REQUEST_METHOD $QUERY_STRING$HTTP_PROXY\"\ncat\n".getBytes());
		cgi.toFile().setExecutable(true);
		Path file = root.resolve("test.properties");
		Files.write(file, ("publicHost=127.0.0.1\npublicPort=" + publicPort + "\nhttpPort=" + httpPort + "\npolicyPort=" + policyPort
				+ "\nwebRoot=" + root + "\nforward.x=127.0.0.1:" + forwardPort + "\nmaxBufferSize=65536\nchunkSize=16384\n" + settings).getBytes());
		NSIOServer.main(new String[] { file.toString() });
	}

	static byte[] exchange(String host, int port, byte[]... parts) throws Exception {
		try (Socket s = new Socket(host, port)) {
			s.setSoTimeout(10000);
			for (byte[] part : parts) {
				s.getOutputStream().write(part);
				s.getOutputStream().flush();
				Thread.sleep(100);
			}
			return s.getInputStream().readAllBytes();
		}
	}

	static String get(String request) throws Exception {
		return http(request, "");
	}

	static String http(String request, String body) throws Exception {
		return new String(exchange("127.0.0.1", publicPort, (request + "\r\nHost: a\r\nConnection: close\r\n\r\n" + body).getBytes()), "ISO-8859-1");
	}

	static byte[] body(String response) {
		return response.substring(response.indexOf("\r\n\r\n") + 4).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	void servesTheWebRootThroughThePublicPort() throws Exception {
		String index = get("GET / HTTP/1.1");
		assertTrue(index.startsWith("HTTP/1.1 200 OK") && index.endsWith("<html>index page</html>"), index);
		String whole = get("GET /big.bin HTTP/1.1");
		assertArrayEquals(big, body(whole));
		String range = get("GET /big.bin HTTP/1.1\r\nRange: bytes=1000-2000999");
		assertTrue(range.startsWith("HTTP/1.1 206"), range.substring(0, 40));
		assertArrayEquals(Arrays.copyOfRange(big, 1000, 2001000), body(range));
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String since = format.format(new Date(root.resolve("index.html").toFile().lastModified()));
		assertTrue(get("GET /index.html HTTP/1.1\r\nIf-Modified-Since: " + since).startsWith("HTTP/1.1 304"));
	}

	@Test
	void runsCgiScriptsForGetAndPost() throws Exception {
		// a Proxy request header does not become the script's HTTP_PROXY
		String got = get("GET /cgi-bin/echo.sh?a=1 HTTP/1.1\r\nProxy: http://127.0.0.1:9");
		assertTrue(got.startsWith("HTTP/1.1 200") && got.endsWith("GET a=1\n"), got);
		String posted = http("POST /cgi-bin/echo.sh HTTP/1.1\r\nContent-Type: text/plain\r\nContent-Length: 5", "hello");
		assertTrue(posted.endsWith("POST \nhello"), posted);
	}

	@Test
	void forwardsNamedPathsWithTheConnectionHeader() throws Exception {
		String moved = get("GET /~~x HTTP/1.1");
		assertTrue(moved.startsWith("HTTP/1.1 301") && moved.contains("\r\nLocation: /~~x/\r\n"), moved);
		assertTrue(get("GET /~~x/a HTTP/1.1").startsWith("HTTP/1.1 500 Internal Server Error"));
		try (ServerSocket target = new ServerSocket(forwardPort)) {
			Thread answer = new Thread(() -> {
				try (Socket c = target.accept()) {
					byte[] head = new byte[200];
					int n = c.getInputStream().read(head);
					String seen = new String(head, 0, n);
					c.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + seen).getBytes());
				} catch (Exception e) {
				}
			});
			answer.start();
			String reply = get("GET /~~x/a HTTP/1.1");
			assertTrue(reply.contains("SJW127.0.0.1,127.0.0.1:" + publicPort + ",public,(#)GET /a HTTP/1.1"), reply);
		}
	}

	@Test
	void handsSocketIoPathsToTheCommandHandlerAndOtherPathsBack() throws Exception {
		assertTrue(get("GET /socket.io/unknown HTTP/1.1").startsWith("HTTP/1.1 403 Forbidden"));
		try (Socket s = new Socket("127.0.0.1", publicPort)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(("GET " + BrowserCommandHandler.cliPath + "SeA== HTTP/1.1\r\nHost: a\r\n\r\n").getBytes());
			String first = "";
			while (!first.endsWith("CLIP_PILCIA=="))
				first += (char) s.getInputStream().read();
			s.getOutputStream().write("GET /index.html HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n".getBytes());
			assertTrue(new String(s.getInputStream().readAllBytes()).endsWith("<html>index page</html>"));
		}
	}

	@Test
	void startsTheInfoAndPolicyServers() throws Exception {
		String info = new String(exchange("127.0.0.2", 15367, "GET / HTTP/1.0\r\n\r\n".getBytes()));
		assertTrue(info.contains(publicPort + ",127.0.0.1:" + httpPort + ","), info);
		String probe = new String(exchange("127.0.0.2", 15367, "GET /w0jw HTTP/1.0\r\n\r\n".getBytes()));
		assertTrue(probe.endsWith("\r\n\r\n" + NSIOServer.version), probe);
		assertTrue(new String(exchange("127.0.0.1", policyPort, "<policy-file-request/>".getBytes())).contains("<cross-domain-policy>"));
	}

	@Test
	void sniffingKeepsSplitAndPrefixedRequestsIntact() throws Exception {
		String tail = "ET /index.html HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n";
		assertTrue(new String(exchange("127.0.0.1", publicPort, "G".getBytes(), tail.getBytes())).endsWith("index page</html>"));
		assertTrue(new String(exchange("127.0.0.1", publicPort, "GET /ind".getBytes(), ("ex.html" + tail.substring(14)).getBytes())).endsWith("index page</html>"));
		assertTrue(get("GET /~-name/index.html HTTP/1.1").endsWith("index page</html>"));
	}

	@Test
	void pausesAndResumesReadingForASlowClient() throws Exception {
		try (Socket s = new Socket()) {
			s.setReceiveBufferSize(4096);
			s.connect(new java.net.InetSocketAddress("127.0.0.1", publicPort));
			s.setSoTimeout(10000);
			s.getOutputStream().write("GET /big.bin HTTP/1.1\r\nHost: a\r\nConnection: close\r\n\r\n".getBytes());
			InputStream in = s.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
				if (out.size() < 512 * 1024)
					Thread.sleep(2);
			}
			assertArrayEquals(big, body(out.toString("ISO-8859-1")));
		}
	}
}
