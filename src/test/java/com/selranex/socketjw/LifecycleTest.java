package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.selranex.socketjw.base64.Base64;

// A session's life: XHR polling, restore by hash, web credentials, the side channel, timeouts (one tick a second).
class LifecycleTest {
	static Path base;

	@BeforeAll
	static void start() throws Exception {
		base = Files.createTempDirectory("base");
		Files.createDirectories(base.resolve("a/b"));
		Files.createDirectories(base.resolve("UserDesktop/files"));
		Files.write(base.resolve("UserDesktop/files/webcredentials.ini"),
				"[alice]\r\nWebPassword=webpw\r\nWinUser=vncuser\r\nWinPassword=secret\r\n[bob]\r\nWebPassword=x\r\n".getBytes());
		GatewayTest.start("timerPeriod=1000\nbasePath=" + base.resolve("a/b") + "\n");
		VncSessionTest.startXvnc();
	}

	@AfterAll
	static void stop() {
		VncSessionTest.stop();
	}

	static BrowserCommandHandler handler() {
		return (BrowserCommandHandler) NSIOServer.commandHandler;
	}

	static String side(String kind, String hash) throws Exception {
		return GatewayTest.get("GET " + BrowserCommandHandler.cliPath + kind + Base64.encode(hash.getBytes()) + " HTTP/1.1");
	}

	static String body(String response) {
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	// the page's XHR: keep-alive connections, as a browser keeps them
	static String xhr(String path, String data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + GatewayTest.publicPort + path).openConnection();
		if (data != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(data.getBytes());
		}
		if (c.getResponseCode() != 200)
			return "" + c.getResponseCode();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	static String args(String user, String password, String hash) {
		return "-u\t" + user + "\t-p\t" + password + "\t-g\t640x480\t-W\tx:20000\t-M\tv3.85\t-H\t" + hash;
	}

	@Test
	void aPollingPageGetsItsUidThenDrivesTheDesktop() throws Exception {
		String uid = xhr("/socket.io/xhr-polling", null);
		assertEquals("W.dummy();", xhr("/socket.io/xhr-polling/" + uid, null));
		assertTrue(xhr("/socket.io/xhr-polling/" + uid, null).contains("W.connectrdp(2);"));
		String hash = "p" + System.nanoTime();
		xhr("/socket.io/xhr-polling/" + uid, "data=" + URLEncoder.encode("a.a" + args("vnc", "secret", hash) + "\tvnc:127.0.0.1::" + VncSessionTest.vncPort, "UTF-8"));
		String scripts = "";
		for (int i = 0; i < 40 && !scripts.contains("W.Cset("); i++) {
			xhr(BrowserCommandHandler.cliPath + "S" + Base64.encode(hash.getBytes()), null);
			scripts = xhr("/socket.io/xhr-polling/" + uid, null);
		}
		String b64 = scripts.substring(scripts.indexOf("W.Cset(")).split("'")[1];
		assertEquals(VncSessionTest.DESKTOP, VncSessionTest.tile(Base64.decode(b64)).getRGB(1, 1) & 0xffffff);

		// a page that polls late gets one keep-alive, not one for every tick it missed: the third poll waits for a tick
		Thread.sleep(4500);
		long late = System.currentTimeMillis();
		for (int i = 0; i < 3; i++)
			xhr("/socket.io/xhr-polling/" + uid, null);
		assertTrue(System.currentTimeMillis() - late > 500);

		// the page stops polling: the session is dropped after its ticks, with its desktop and its poll connections
		java.net.Socket poll = new java.net.Socket("127.0.0.1", GatewayTest.publicPort);
		poll.getOutputStream().write(("GET /socket.io/xhr-polling/" + uid + " HTTP/1.1\r\nHost: a\r\n\r\n").getBytes());
		ClientSession session = handler().allSessions.get(hash);
		for (int i = 0; i < 300 && handler().pollingSessions.containsKey(uid); i++)
			Thread.sleep(100);
		assertFalse(handler().pollingSessions.containsKey(uid));
		for (int i = 0; i < 100 && session.getOutput().isActive(); i++)
			Thread.sleep(100);
		assertFalse(session.getOutput().isActive());
		poll.setSoTimeout(5000);
		poll.getInputStream().readAllBytes();
		poll.close();
		assertEquals("404", xhr("/socket.io/xhr-polling/" + uid, null));
	}

	@Test
	void aReloadedPageReattachesToItsDesktop() throws Exception {
		String hash = "r" + System.nanoTime();
		BrowserClient page = VncSessionTest.connect(args("vnc", "secret", hash));
		page.awaitText("W.resizeScreen(", 15);
		ClientSession session = handler().allSessions.get(hash);
		ClientOutput desktop = session.getOutput();
		page.close();

		BrowserClient reloaded = VncSessionTest.connect(args("vnc", "secret", hash));
		assertTrue(reloaded.awaitText("W.finalLoad();", 15).contains("W.resizeScreen(0,0,320,240"));
		reloaded.awaitText("W.Cset(", 15);
		assertSame(session, handler().allSessions.get(hash));
		assertSame(desktop, session.getOutput());
		assertTrue(desktop.isActive());
		reloaded.close();
	}

	@Test
	void webCredentialsReplaceTheWebPassword() throws Exception {
		BrowserClient page = VncSessionTest.connect(args("@alice", "webpw", "c" + System.nanoTime()));
		page.awaitText("W.resizeScreen(", 15);
		page.close();
		VncSessionTest.connect(args("@alice", "secret", "c" + System.nanoTime())).awaitText("Invalid password!", 10);
		VncSessionTest.connect(args("@carol", "webpw", "c" + System.nanoTime())).awaitText("Invalid credential", 10);
		VncSessionTest.connect(args("@bob", "x", "c" + System.nanoTime())).awaitText("Login problem by user credentials", 10);
	}

	@Test
	void theSideChannelKeepsAliveAndDisconnects() throws Exception {
		String hash = "s" + System.nanoTime();
		BrowserClient page = VncSessionTest.connect(args("vnc", "secret", hash));
		page.awaitText("W.resizeScreen(", 15);
		assertEquals("ALIVE", body(side("S", hash)));
		assertTrue(side("C", hash).startsWith("HTTP/1.1 403"));
		assertEquals("ALIVE", body(side("Q", hash)));
		page.awaitText("W.disconn();", 15);
		assertFalse(handler().allSessions.containsKey(hash));
	}

	@Test
	void webSocketPagesGetKeepAlivesAndMissingArgumentsAreRefused() throws Exception {
		String hash = "k" + System.nanoTime();
		BrowserClient page = VncSessionTest.connect(args("vnc", "secret", hash) + "\t-J\t1111111111111111");
		assertTrue(page.awaitText("W.setPreloadMenu(", 10).startsWith(BrowserCommandHandler.preloadMenuScript));
		page.awaitText("W.resizeScreen(", 15);
		page.awaitText("W.dummy();", 5);
		page.close();
		VncSessionTest.connect("-u\tvnc\t-p\tsecret\t-W\tx:20000\t-M\tv3.85").awaitText("Hash was not recognized!", 10);
		VncSessionTest.connect("-u\tvnc\t-p\tsecret\t-M\tv3.85\t-H\tw" + System.nanoTime()).awaitText("Cache problem!", 10);
	}
}
