package org.evmetix;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PNG encoder can save image data to a stream.
 * 
 */
public class PaletteAlphaPngEncoder extends PalettePngEncoder {

	/**
	 * Chunk that contains the transparency (tRNS) data.
	 */
	protected ByteArrayOutputStream alphaStream = new ByteArrayOutputStream();

	/**
	 * Indicates if the alpha chunk has been written.
	 */
	private boolean alphaWritten;

	/**
	 * Initializes a new instance of the object.
	 * 
	 * @param compressionLevel
	 *            Compression level.
	 */
	PaletteAlphaPngEncoder(int compressionLevel) {
		// Check the IHDR bytes in setDimensions, since that method writes its own color type.
		super(compressionLevel);

		// setDimensions here writes 3 directly and does not read this field.
		colorType = 5;
	}

	/**
	 * Creates the specified PNG image.
	 * 
	 * @param image
	 *            The image to treat.
	 * @param out
	 *            Output stream.
	 * @return The CRC values of the written chunks as a string.
	 * @throws IOException
	 *             I/O exception.
	 */
	synchronized String encode(Image image, DataOutputStream out) throws IOException {

		// The chunk type must be the first 4 bytes, because writeChunk subtracts 4 for it and
		// includes it in the CRC. This has to happen before production starts, since setPixels
		// appends to the stream.
		this.alphaStream.reset();
		this.alphaStream.write("tRNS".getBytes());
		// Cleared for every image, so palette entry 0 is made transparent again for each encode.
		this.alphaWritten = false;

		return super.encode(image, out);
	}

	/**
	 * Builds the PNG chunks.
	 * 
	 * @param out
	 *            Output stream.
	 * @return The CRC values of the written chunks as a string.
	 * @throws IOException
	 *             I/O exception.
	 */
	protected String encodeChunks(DataOutputStream out) throws IOException {

		// We write the different chunks to the output stream.
		return String.valueOf(writeChunk(this.headerStream, out)) + String.valueOf(writeChunk(this.paletteStream, out))
				+ String.valueOf(writeChunk(this.alphaStream, out)) + String.valueOf(writeChunk(this.dataStream, out));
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
			// Bit depth 8 and color type 3 (indexed), with compression, filter and interlace all
			// 0.
			header.write(8);
			header.write(3);
			header.write(0);
			header.write(0);
			header.write(0);
		} catch (IOException ie) {

		}
	}

	/**
	 * Sets values of the pixels.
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

		if (model == null || data == null)
			return;

		if (!this.paletteWritten) {
			initPalette();
			this.paletteWritten = true;
		}

		// A single tRNS entry of 0 makes palette index 0 fully transparent. Later entries are left
		// opaque.
		if (!this.alphaWritten) {
			this.alphaStream.write(0);
			this.alphaWritten = true;
		}

		int index = 0;

		// We write the rows.
		for (int row = 0; row < h; row++) {

			// Capture the data of a row.
			if (this.scanline == null || this.scanline.length < scansize + 1)
				this.scanline = new byte[scansize + 1];

			// This is the filter, which by default is zero.
			this.scanline[0] = 0;

			// We capture the data of the row.
			index = off + row * scansize;
			for (int col = 0; col < w; col++) {

				// Fully transparent pixels are written as index 0.
				if (model.getAlpha(data[index]) == 0)
					this.scanline[col + 1] = 0;
				else
					setScanlinePixel(model, data[index], col);

				// Next pixel.
				index++;
			}

			// We write the row in the compressed stream.
			try {
				this.deflaterStream.write(this.scanline, 0, w + 1);
			} catch (IOException ie) {

			}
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
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] data, int off, int scansize) {
		if (model == null || data == null)
			return;

		if (!this.paletteWritten) {

			// We extract the palette information.
			byte[] alphas = new byte[256];
			byte[] reds = new byte[256];
			byte[] greens = new byte[256];
			byte[] blues = new byte[256];

			((IndexColorModel) model).getAlphas(alphas);
			((IndexColorModel) model).getReds(reds);
			((IndexColorModel) model).getGreens(greens);
			((IndexColorModel) model).getBlues(blues);

			// We write the information.
			for (int index = 0; index < 256; index++) {
				// write(int) keeps the low 8 bits, so negative byte values are written unchanged.
				this.paletteStream.write(reds[index]);
				this.paletteStream.write(greens[index]);
				this.paletteStream.write(blues[index]);

				this.alphaStream.write(alphas[index]);
			}

			this.paletteWritten = true;
		}

		try {
			// one filter byte for each row
			for (int row = 0; row < h; row++) {
				// Filter type 0 is followed by w raw palette indices taken straight from the
				// caller's row.
				this.deflaterStream.write(0);
				this.deflaterStream.write(data, off + row * scansize, w);
			}
		} catch (IOException ie) {

		}

	}

}
