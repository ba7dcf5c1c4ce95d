package org.evmetix;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PNG encoder with a fixed palette: entry 0 is transparent, then a 6x6x6 colour cube.
 * 
 */
abstract class PalettePngEncoder extends PngEncoder {

	/**
	 * Chunk that contains the palette (PLTE) data.
	 */
	protected ByteArrayOutputStream paletteStream = new ByteArrayOutputStream();

	/**
	 * Indicates if the palette chunk has been written.
	 */
	protected boolean paletteWritten;

	/**
	 * Initializes a new instance of the object.
	 * 
	 * @param compressionLevel
	 *            Compression level.
	 */
	PalettePngEncoder(int compressionLevel) {
		super(compressionLevel);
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

		this.paletteStream.reset();
		this.paletteStream.write("PLTE".getBytes());
		this.paletteWritten = false;

		return super.encode(image, out);
	}

	/**
	 * Writes the palette entries.
	 */
	protected void initPalette() {

		// Entry 0 is reserved for transparent pixels.
		this.paletteStream.write(0);
		this.paletteStream.write(0);
		this.paletteStream.write(0);

		for (int red = 0; red < 6; red++)
			for (int green = 0; green < 6; green++)
				for (int blue = 0; blue < 6; blue++) {
					this.paletteStream.write(red * 51);
					this.paletteStream.write(green * 51);
					this.paletteStream.write(blue * 51);
				}
	}

	/**
	 * Writes the index of the nearest palette entry into the scanline.
	 * 
	 * @param model
	 *            Color model.
	 * @param pixel
	 *            Pixel value.
	 * @param col
	 *            Column of the pixel.
	 */
	protected void setScanlinePixel(ColorModel model, int pixel, int col) {
		int red = (model.getRed(pixel) + 25) / 51;
		int green = (model.getGreen(pixel) + 25) / 51;
		int blue = (model.getBlue(pixel) + 25) / 51;

		this.scanline[col + 1] = (byte) (1 + red * 36 + green * 6 + blue);
	}
}
