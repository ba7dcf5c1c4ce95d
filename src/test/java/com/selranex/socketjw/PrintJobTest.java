package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.selranex.socketjw.base64.Base64;

// Printing without a desktop: a PrintJob on the gateway's own web server, shared by two page sessions.
class PrintJobTest {
	static byte[] pdf(int seed) {
		byte[] data = new byte[50000];
		new Random(seed).nextBytes(data);
		System.arraycopy("%PDF-1.4".getBytes(), 0, data, 0, 8);
		return data;
	}

	// the page's session on the gateway, other than the given one
	static ClientSession session(BrowserClient page, ClientSession other) throws Exception {
		page.awaitText("W.connectrdp(1);", 10);
		for (WebSocketPeer peer : ((BrowserCommandHandler) NSIOServer.commandHandler).webSocketPeers.values())
			if (peer != other)
				return peer;
		throw new AssertionError("no session");
	}

	static byte[] offered(BrowserClient page, String name) throws Exception {
		String script = page.awaitText("W.NewPrintFile(\"" + Base64.encode(name.getBytes("UTF-8")) + "\"", 10);
		return Base64.decode(script.split("\"")[3]);
	}

	@Test
	void newPrintFilesAreOfferedOnceAndDeletedWhenAsked() throws Exception {
		GatewayTest.start();
		BrowserClient first = new BrowserClient(GatewayTest.publicPort);
		ClientSession one = session(first, null);
		BrowserClient second = new BrowserClient(GatewayTest.publicPort);
		ClientSession two = session(second, one);
		// the key and the URL as SessionTask makes them for a session without -Y
		String url = "http://" + NSIOServer.httpHost + ":" + NSIOServer.httpPort, key = url + "/prints/win/";
		PrintJob job = new PrintJob(url, one, "win", false, "user");
		BrowserCommandHandler.printJobs.put(key, job);
		new Thread(job).start();
		Path prints = GatewayTest.root.resolve("prints/win");
		for (int i = 0; i < 50 && !Files.isDirectory(prints); i++)
			Thread.sleep(100);

		Files.write(prints.resolve("doc.pdf"), pdf(1));
		assertArrayEquals(pdf(1), offered(first, "doc.pdf"));
		Thread.sleep(300);
		assertTrue(Files.exists(prints.resolve("doc.pdf")), "kept without -D yes");

		job.addSession(two, true);
		Files.write(prints.resolve("r\u00e9sum\u00e9.pdf"), pdf(2));
		assertArrayEquals(pdf(2), offered(first, "r\u00e9sum\u00e9.pdf"));
		assertArrayEquals(pdf(2), offered(second, "r\u00e9sum\u00e9.pdf"));
		Thread.sleep(300);
		assertFalse(Files.exists(prints.resolve("r\u00e9sum\u00e9.pdf")), "deleted after delivery with -D yes");

		Thread.sleep(2500);
		for (Object frame : first.frames)
			assertFalse(frame instanceof String && ((String) frame).contains("W.NewPrintFile("), "offered once");
		job.removeSession(one);
		assertEquals(job, BrowserCommandHandler.printJobs.get(key));
		job.removeSession(two);
		assertNull(BrowserCommandHandler.printJobs.get(key));
		first.close();
		second.close();
	}
}
