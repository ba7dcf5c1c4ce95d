package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.selranex.socketjw.base64.Base64;

// Download links, upload and folder listing of a VNC session's download folder, through the public port.
class FileJobsTest {
	static String hash = "f" + System.nanoTime();
	static Path folder;
	static BrowserClient page;

	@BeforeAll
	static void start() throws Exception {
		GatewayTest.start("basePath=" + Files.createTempDirectory("base") + "\n");
		// as in the README, the web root is the working directory that holds downloads/
		System.setProperty("user.dir", GatewayTest.root.toString());
		VncSessionTest.startXvnc();
		page = VncSessionTest.connect("-u\tvnc\t-p\tsecret\t-g\t800x600\t-W\tx:20000\t-M\tv3.85\t-H\t" + hash);
		page.awaitText("W.finalLoad();", 15);
		folder = GatewayTest.root.resolve("downloads/_shared_folders");
		for (int i = 0; i < 50 && !PrintJob.folders.containsKey(hash); i++)
			Thread.sleep(100);
	}

	@AfterAll
	static void stop() {
		page.close();
		VncSessionTest.stop();
	}

	// one response of a keep-alive connection: head and Content-Length bytes
	static String[] response(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
			head.write(in.read());
		String h = head.toString("ISO-8859-1"), length = h.replaceAll("(?s).*\r\nContent-Length: (\\d+)\r\n.*", "$1");
		return new String[] { h, new String(in.readNBytes(Integer.parseInt(length)), "ISO-8859-1") };
	}

	@Test
	void aFileUnderTheMarkerDownloadsAsAnAttachmentAndTheConnectionGoesOn() throws Exception {
		byte[] data = new byte[300000];
		new Random(2).nextBytes(data);
		Files.write(Files.createDirectories(folder).resolve("a b.pdf"), data);
		try (Socket s = new Socket("127.0.0.1", GatewayTest.publicPort)) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(("GET " + BrowserCommandHandler.filesPath + "downloads/_shared_folders/a%20b.pdf.jwnxyz HTTP/1.1\r\nHost: a\r\n\r\n").getBytes());
			String[] file = response(s.getInputStream());
			assertTrue(file[0].startsWith("HTTP/1.1 200 OK") && file[0].contains("\r\nContent-Disposition: attachment; filename=\"a b.pdf\"\r\n")
					&& file[0].contains("\r\nContent-Type: application/octet-stream\r\n"), file[0]);
			assertArrayEquals(data, file[1].getBytes("ISO-8859-1"));
			out.write(("GET " + BrowserCommandHandler.folderPath + Base64.encode(hash.getBytes()) + " HTTP/1.1\r\nHost: a\r\n\r\n").getBytes());
			assertTrue(response(s.getInputStream())[1].contains("{\"name\":\"a b.pdf\",\"size\":300000,"));
			out.write("GET /index.html HTTP/1.1\r\nHost: a\r\n\r\n".getBytes());
			assertTrue(response(s.getInputStream())[1].equals("<html>index page</html>"));
		}
	}

	@Test
	void anUploadLandsInTheFolderAndIsListed() throws Exception {
		byte[] data = new byte[3 * 1024 * 1024 + 7];
		new Random(3).nextBytes(data);
		String url = BrowserCommandHandler.uploadPath + Base64.encode(hash.getBytes()) + "/up%20%C3%A9.bin";
		String reply = new String(GatewayTest.exchange("127.0.0.1", GatewayTest.publicPort,
				("POST " + url + " HTTP/1.1\r\nHost: a\r\nConnection: close\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(), data));
		assertTrue(reply.startsWith("HTTP/1.1 200 OK") && reply.endsWith("OK"), reply);
		assertArrayEquals(data, Files.readAllBytes(folder.resolve("up \u00e9.bin")));
		String list = new String(GatewayTest.get("GET " + BrowserCommandHandler.folderPath + Base64.encode(hash.getBytes()) + " HTTP/1.1").getBytes("ISO-8859-1"), "UTF-8");
		assertTrue(list.contains("{\"folder\":\"_shared_folders\",\"files\":[") && list.contains("{\"name\":\"up \u00e9.bin\",\"size\":" + data.length + ","), list);
		assertTrue(GatewayTest.get("GET " + BrowserCommandHandler.folderPath + Base64.encode("nohash".getBytes()) + " HTTP/1.1").startsWith("HTTP/1.1 404"));
		String refused = GatewayTest.http("POST " + BrowserCommandHandler.uploadPath + Base64.encode(hash.getBytes()) + "/..%2Fx HTTP/1.1\r\nContent-Length: 1", "x");
		assertTrue(refused.startsWith("HTTP/1.1 403"), refused);
	}

	@Test
	void aSessionThatDeletesItsFolderStaysInsideDownloads() throws Exception {
		Path other = Files.createDirectories(GatewayTest.root.resolve("other_12345678901234"));
		Files.write(other.resolve("keep.txt"), "keep".getBytes());
		BrowserClient rdp = new BrowserClient(GatewayTest.publicPort);
		rdp.awaitText("W.connectrdp(1);", 10);
		// a user name with parent segments, -D yes, and a desktop that refuses: the session ends and deletes its folder
		rdp.send("a.a-u\t../other\t-p\tx\t-D\tyes\t-W\tx:20000\t-M\tv3.85\t-H\td" + System.nanoTime() + "\t127.0.0.2:1");
		rdp.awaitText("W.conAlert();", 15);
		Thread.sleep(5000);
		assertTrue(Files.exists(other.resolve("keep.txt")));
	}
}
