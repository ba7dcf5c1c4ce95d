package org.evmetix;

import java.awt.image.ColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PNG encoder can save image data to a stream.
 * 
 */
public class GrayscalePngEncoder extends PngEncoder {

	/**
	 * Initializes a new instance of the object.
	 * 
	 * @param compressionLevel
	 *            Compression level.
	 */
	GrayscalePngEncoder(int compressionLevel) {
		// The base constructor rejects a compression level outside -1..9 before the color type is
		// set.
		super(compressionLevel);

		// PNG color type 0 is grayscale; setDimensions writes this value into the header.
		this.colorType = 0;
	}

	/**
	 * Sets the dimensions of the image.
	 * 
	 * @param width
	 *            Image width.
	 * @param height
	 *            Image height.
	 */
	public void setDimensions(int width, int height) {

		// Reset the header data.
		this.headerStream.reset();
		try {
			// Write the header.
			DataOutputStream header = new DataOutputStream(this.headerStream);
			header.write("IHDR".getBytes());
			header.writeInt(width);
			header.writeInt(height);
			// Each sample is two bytes, so setPixels must use a two-byte stride to match this
			// depth.
			header.write(16); // bit depth
			header.write(this.colorType); // color type
			header.write(0);
			header.write(0);
			header.write(0);
		} catch (IOException ie) {
		}
	}

	/**
	 * Sets the image pixels.
	 * 
	 * @param x
	 *            X coordinate of the upper left pixel.
	 * @param y
	 *            Y coordinate of the upper left pixel.
	 * @param w
	 *            Number of pixels in a row.
	 * @param h
	 *            Number of rows.
	 * @param model
	 *            Color model.
	 * @param data
	 *            Array of pixels.
	 * @param off
	 *            Index in data of the first pixel.
	 * @param scansize
	 *            Distance in data from one row to the next.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] data, int off, int scansize) {
		// Validations
		if (model == null || data == null)
			return;

		// Allocate the scanline buffer if needed.
		if (this.scanline == null || this.scanline.length < (scansize << 1) + 1)
			this.scanline = new byte[(scansize << 1) + 1];

		int index = 0;

		// We write the rows.
		for (int row = 0; row < h; row++) {

			// This is the filter, which by default is zero.
			this.scanline[0] = 0;

			// We set the data of the row.
			int scanlineIndex = 1;
			index = off + row * scansize;
			for (int col = 0; col < w; col++) {

				// Only the low 24 bits of each int are read; the top byte is ignored.
				int red = (data[index] >> 16) & 0xff;
				int green = (data[index] >> 8) & 0xff;
				int blue = data[index] & 0xff;

				// If the three components are the same, the value is used directly.
				// Otherwise, we compute a weighted luminance.
				if (red == green && red == blue)
					this.scanline[scanlineIndex] = (byte) red;
				else
					this.scanline[scanlineIndex] = (byte) (0.30d * red + 0.59d * green + 0.11d * blue);

				// Only the first byte of each two-byte sample is written here.
				scanlineIndex += 2;
				index++;
			}

			// We write the row in the compressed stream.
			try {
				// The length counts the filter byte plus two bytes per pixel, so it must agree
				// with the stride above.
				this.deflaterStream.write(this.scanline, 0, (w << 1) + 1);
			} catch (IOException ie) {
			}
		}

	}
}
