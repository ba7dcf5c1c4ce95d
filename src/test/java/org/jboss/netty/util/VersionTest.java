package org.jboss.netty.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void mainPrintsVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("3.10.1.Final-56af5d5", buf.toString().trim());
	}
}
