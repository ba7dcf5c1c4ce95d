package com.selranex.socketjw;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The public port over TLS (a keystore of the test's own), re-encryption to altPort, the zero-data reaper, the client factory cache.
class SecureGatewayTest {
	static SSLContext client;
	static SSLServerSocket alt;
	static ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception {
		Path store = Files.createTempDirectory("tls").resolve("gw.p12");
		new ProcessBuilder("keytool", "-genkeypair", "-alias", "gw", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret").inheritIO().start().waitFor();
		client = SSLContext.getInstance("TLS");
		client.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store.toFile()), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		alt = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0);
		Thread backend = new Thread(() -> {
			while (true) {
				try (Socket c = alt.accept()) {
					byte[] head = new byte[400];
					int n = c.getInputStream().read(head);
					c.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nseen over TLS: " + new String(head, 0, n)).getBytes());
				} catch (Exception e) {
				}
			}
		});
		backend.setDaemon(true);
		backend.start();
		System.setOut(new PrintStream(new TeeStream(System.out, log), true));
		GatewayTest.start("keyStore=" + store + "\nkeyStorePassword=secret\ntimerPeriod=1000\naltPort=" + alt.getLocalPort() + "\n");
	}

	static String https(String request) throws Exception {
		try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", GatewayTest.publicPort)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write((request + "\r\nHost: a\r\nConnection: close\r\n\r\n").getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}

	@Test
	void theTlsPortReEncryptsForwardedHttpAndServesTheSessionPaths() throws Exception {
		String page = https("GET /index.html HTTP/1.1");
		assertTrue(page.contains("seen over TLS: GET /index.html HTTP/1.1") && page.contains("X-Forwarded-For: 127.0.0.1"), page);
		BrowserClient secure = new BrowserClient(GatewayTest.publicPort, client);
		secure.awaitText("W.connectrdp(1);", 10);
		secure.close();
	}

	@Test
	void aConnectionThatSendsNothingIsReaped() throws Exception {
		try (Socket silent = new Socket("127.0.0.1", GatewayTest.publicPort)) {
			silent.setSoTimeout(40000);
			long start = System.currentTimeMillis();
			silent.getInputStream().readAllBytes();
			assertTrue(System.currentTimeMillis() - start > 19000);
		}
		assertTrue(log.toString().contains("Channel zero data: /127.0.0.1:"), log.toString());
	}

	@Test
	void idleClientFactoriesAreReleased() throws Exception {
		assertTrue(https("GET /index.html HTTP/1.1").contains("seen over TLS"));
		assertTrue(!NSIOServer.channelFactories.isEmpty());
		for (int i = 0; i < 100 && !NSIOServer.channelFactories.isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(NSIOServer.channelFactories.isEmpty());
		assertTrue(log.toString().contains("Client factory released: "));
	}

	// System.out also into the test's log
	static class TeeStream extends java.io.OutputStream {
		final java.io.OutputStream a, b;

		TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
			this.a = a;
			this.b = b;
		}

		public void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}
	}
}
