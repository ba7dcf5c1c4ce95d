package org.evmetix;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * PNG encoder can save image data to a stream.
 * 
 */
public class RgbPngEncoder extends PngEncoder {

	/**
	 * Initializes a new instance of the object.
	 * 
	 * @param compressionLevel
	 *            Compression level.
	 */
	RgbPngEncoder(int compressionLevel) {
		super(compressionLevel);

		// PNG color type 2 is RGB, three bytes per pixel at depth 8.
		this.colorType = 2;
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
		if (this.scanline == null || this.scanline.length < scansize * 3 + 1)
			this.scanline = new byte[scansize * 3 + 1];

		// We write the rows.
		for (int row = 0; row < h; row++) {

			// This is the filter, which by default is zero.
			this.scanline[0] = 0;

			// We set the data of the row.
			int index = 1;
			for (int col = 0; col < w; col++) {
				int pixel = data[off + row * scansize + col];
				// The byte casts keep the low 8 bits, so 0x11223344 gives 0x22, 0x33, 0x44 and
				// drops the top byte.
				this.scanline[index] = (byte) (pixel >> 16);
				this.scanline[index + 1] = (byte) (pixel >> 8);
				this.scanline[index + 2] = (byte) pixel;

				index += 3;
			}

			// We write the row in the compressed stream.
			try {
				// The length must match the three-byte stride, plus the filter byte.
				this.deflaterStream.write(this.scanline, 0, w * 3 + 1);
			} catch (IOException ie) {
			}
		}

	}
}
