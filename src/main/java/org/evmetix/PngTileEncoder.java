package org.evmetix;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes screen tiles as PNG chunks (without signature and IEND).
 * 
 */
public final class PngTileEncoder {

	/**
	 * Encoder that writes the chunks.
	 */
	private final RgbPngEncoder encoder;

	/**
	 * Initializes a new instance of the object.
	 * 
	 * @param compressionLevel
	 *            Compression level.
	 */
	public PngTileEncoder(int compressionLevel) {
		this.encoder = new RgbPngEncoder(compressionLevel);
	}

	/**
	 * Encodes the image into the output stream.
	 * 
	 * @param image
	 *            The image to treat.
	 * @param out
	 *            Output stream.
	 * @return The CRC values of the written chunks as a string.
	 * @throws IOException
	 *             I/O exception.
	 */
	public String encode(Image image, ByteArrayOutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		String crc = this.encoder.encode(image, data);
		data.flush();

		return crc;
	}
}
