package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.selranex.socketjw.base64.Base64;

// The page's job against a real Xvnc: connect through the gateway, get the desktop as PNG tiles.
class VncSessionTest {
	static Process xvnc;
	static int vncPort;
	static final int DESKTOP = 0x3366cc;

	@BeforeAll
	static void start() throws Exception {
		GatewayTest.start();
		startXvnc();
	}

	static void startXvnc() throws Exception {
		vncPort = GatewayTest.freePort();
		Path dir = Files.createTempDirectory("xvnc");
		Process p = new ProcessBuilder("vncpasswd", "-f").start();
		p.getOutputStream().write("secret\n".getBytes());
		p.getOutputStream().close();
		Files.write(dir.resolve("passwd"), p.getInputStream().readAllBytes());
		int display = 40 + vncPort % 50;
		while (new File("/tmp/.X11-unix/X" + display).exists())
			display++;
		xvnc = new ProcessBuilder("Xvnc", ":" + display, "-rfbport", "" + vncPort, "-rfbauth", dir.resolve("passwd").toString(),
				"-geometry", "320x240", "-depth", "24", "-localhost").inheritIO().start();
		for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + display).exists(); i++)
			Thread.sleep(100);
		new ProcessBuilder("xsetroot", "-display", ":" + display, "-solid", "#3366cc").inheritIO().start().waitFor(10, TimeUnit.SECONDS);
	}

	@AfterAll
	static void stop() {
		xvnc.destroy();
	}

	static BrowserClient connect(String password, String size, String version) throws Exception {
		return connect("-u\tvnc\t-p\t" + password + "\t-g\t" + size + "\t-W\tx:20000\t-M\t" + version + "\t-H\th" + System.nanoTime());
	}

	static BrowserClient connect(String args) throws Exception {
		BrowserClient page = new BrowserClient(GatewayTest.publicPort);
		page.awaitText("W.connectrdp(1);", 10);
		page.send("a.a" + args + "\tvnc:127.0.0.1::" + vncPort);
		return page;
	}

	static BufferedImage tile(byte[] chunks) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		png.write(chunks);
		png.write(new byte[] { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60, (byte) 0x82 });
		return ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
	}

	@Test
	void streamsTheDesktopAsTilesInBinaryAndTextFrames() throws Exception {
		BrowserClient page = connect("secret", "800x600;binary", "v3.85");
		assertTrue(page.awaitText("W.resizeScreen(", 15).contains(",0,320,240,"));
		Object frame = page.frames.poll(15, TimeUnit.SECONDS);
		while (!(frame instanceof byte[]))
			frame = page.frames.poll(15, TimeUnit.SECONDS);
		assertEquals(DESKTOP, tile((byte[]) frame).getRGB(0, 0) & 0xffffff);
		page.close();

		BrowserClient textPage = connect("secret", "800x600", "v3.85");
		String script = textPage.awaitText("W.Cset(", 15);
		String b64 = script.substring(script.indexOf("W.Cset(")).split("'")[1];
		assertEquals(DESKTOP, tile(Base64.decode(b64)).getRGB(1, 1) & 0xffffff);
		textPage.close();
	}

	@Test
	void aWrongPasswordEndsTheSessionWithTheFailureMessage() throws Exception {
		BrowserClient page = connect("wrong", "800x600", "v3.85");
		assertTrue(page.awaitText("W.conAlert();", 15).contains("W.disconn();"));
		page.close();
	}

	@Test
	void malformedConnectCommandsAreRefused() throws Exception {
		BrowserClient page = connect("secret", "800x600", "v1.0");
		page.awaitText("Version does not match!", 10);
		BrowserClient tiny = connect("secret", "10x10", "v3.85");
		tiny.awaitText("document.location.reload(true);", 10);
		for (int i = 0; i < 100 && !(page.closed && tiny.closed); i++)
			Thread.sleep(100);
		assertTrue(page.closed && tiny.closed);
	}

	@Test
	void anUnknownSessionIsNotAlive() throws Exception {
		String reply = GatewayTest.get("GET " + BrowserCommandHandler.cliPath + "S" + Base64.encode("nosuchhash".getBytes()) + " HTTP/1.1");
		assertTrue(reply.endsWith("CLIP_PILCIA=="), reply);
	}
}
