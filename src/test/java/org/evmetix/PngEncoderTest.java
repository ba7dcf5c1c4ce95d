package org.evmetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PngEncoderTest {

	private static final byte[] SIGNATURE = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };

	private static final byte[] IEND = { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };

	/** Adds the signature and IEND that the browser page adds to the tile chunks, then decodes. */
	private static BufferedImage complete(byte[] chunks) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(SIGNATURE);
		png.write(chunks);
		png.write(IEND);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		assertNotNull(image);
		return image;
	}

	private static BufferedImage tile(int type, int[] colours) {
		BufferedImage image = new BufferedImage(4, 3, type);
		for (int i = 0; i < 12; i++)
			image.setRGB(i % 4, i / 4, colours[i]);
		return image;
	}

	@Test
	void rgbTileDecodesExactly() throws IOException {
		int[] colours = new int[12];
		for (int i = 0; i < 12; i++)
			colours[i] = 0xff000000 | (i * 21) << 16 | (255 - i * 13) << 8 | (i * 97 & 0xff);
		BufferedImage source = tile(BufferedImage.TYPE_INT_RGB, colours);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String crc = new PngTileEncoder(6).encode(source, out);
		assertTrue(crc.length() > 0);

		BufferedImage decoded = complete(out.toByteArray());
		for (int i = 0; i < 12; i++)
			assertEquals(colours[i], decoded.getRGB(i % 4, i / 4), "pixel " + i);
	}

	@Test
	void grayscaleTileDecodesToLuminance() throws IOException {
		int[] colours = { 0x000000, 0x010101, 0x404040, 0x7f7f7f, 0xfefefe, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff,
				0x123456, 0xc0c0c0, 0x808080 };
		BufferedImage source = tile(BufferedImage.TYPE_INT_RGB, colours);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GrayscalePngEncoder(6).encode(source, new DataOutputStream(out));

		BufferedImage decoded = complete(out.toByteArray());
		for (int i = 0; i < 12; i++) {
			int c = colours[i];
			double expected = 0.30d * (c >> 16 & 0xff) + 0.59d * (c >> 8 & 0xff) + 0.11d * (c & 0xff);
			int grey = decoded.getRaster().getSample(i % 4, i / 4, 0) >> 8;
			assertEquals(expected, grey, 1.0d, "pixel " + i);
		}
	}

	@Test
	void paletteTileKeepsPaletteColoursAndTransparency() throws IOException {
		int[] colours = { 0x00000000, 0xff000000, 0xffffffff, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff336699,
				0xffccff00, 0xff999999, 0x00ffffff, 0xff6633cc, 0xff00ffff };
		BufferedImage source = tile(BufferedImage.TYPE_INT_ARGB, colours);
		PaletteAlphaPngEncoder encoder = new PaletteAlphaPngEncoder(6);

		// Twice through the same encoder: the palette must be rebuilt for every image.
		for (int pass = 0; pass < 2; pass++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			encoder.encode(source, new DataOutputStream(out));

			BufferedImage decoded = complete(out.toByteArray());
			for (int i = 0; i < 12; i++) {
				int argb = decoded.getRGB(i % 4, i / 4);
				if (colours[i] >>> 24 == 0)
					assertEquals(0, argb >>> 24, "alpha of pixel " + i);
				else
					assertEquals(colours[i], argb, "pixel " + i);
			}
		}
	}

	@Test
	void aProducerDeliveringSeveralRowsWithAnOffsetIsEncodedRowByRow() throws IOException {
		// the 2x2 part at (1,1) of a 4x3 array, delivered in one call with an offset and a wider scan
		int[] rgb = new int[12];
		byte[] indexes = new byte[12];
		for (int i = 0; i < 12; i++) {
			rgb[i] = 0xff000000 | i * 0x150a05;
			indexes[i] = (byte) i;
		}
		Image part = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(2, 2, ColorModel.getRGBdefault(), rgb, 5, 4));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PngTileEncoder(6).encode(part, out);
		BufferedImage decoded = complete(out.toByteArray());
		for (int i = 0; i < 4; i++)
			assertEquals(rgb[5 + i / 2 * 4 + i % 2], decoded.getRGB(i % 2, i / 2), "rgb pixel " + i);

		IndexColorModel palette = new IndexColorModel(8, 12, rgb, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE);
		part = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(2, 2, palette, indexes, 5, 4));
		out = new ByteArrayOutputStream();
		new PaletteAlphaPngEncoder(6).encode(part, new DataOutputStream(out));
		decoded = complete(out.toByteArray());
		for (int i = 0; i < 4; i++)
			assertEquals(rgb[5 + i / 2 * 4 + i % 2], decoded.getRGB(i % 2, i / 2), "palette pixel " + i);
	}
}
