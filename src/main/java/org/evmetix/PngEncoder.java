package org.evmetix;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Saves image data to a stream.
 * 
 */
abstract class PngEncoder implements ImageConsumer {

	/**
	 * Generator of intermediate images.
	 */
	private ImageProducer imageProducer;

	/**
	 * Chunk that contains the header of the PNG image.
	 */
	protected ByteArrayOutputStream headerStream;

	/**
	 * Chunk that contains the image data.
	 */
	protected ByteArrayOutputStream dataStream;

	/**
	 * Stream that is used to compress the input.
	 */
	protected DeflaterOutputStream deflaterStream;

	/**
	 * Object that is used to compress the input and write it to the deflaterStream.
	 */
	protected Deflater deflater;

	/**
	 * The crc32 is used in the checksum of the PNG chunks.
	 */
	private CRC32 crc;

	/**
	 * It determines whether the encoder is writing an image to the output stream.
	 */
	private boolean producing;

	/**
	 * PNG Color type
	 */
	protected int colorType;

	/**
	 * Stores temporary data of scanline.
	 */
	protected byte[] scanline;

	/**
	 * Initializes a new instance of the object.
	 * 
	 * @param compressionLevel
	 *            Compression level.
	 */
	PngEncoder(int compressionLevel) {

		// Validation
		if (compressionLevel < Deflater.DEFAULT_COMPRESSION || compressionLevel > Deflater.BEST_COMPRESSION)
			throw new IllegalArgumentException("Invalid compression: " + compressionLevel);

		// Initialization
		this.headerStream = new ByteArrayOutputStream();
		this.dataStream = new ByteArrayOutputStream();

		this.deflater = new Deflater(compressionLevel);
		this.crc = new CRC32();
	}

	/**
	 * Sets the compression level
	 */
	void setCompressionLevel(int compressionLevel) {
		// The new level applies to input compressed after this call.
		this.deflater.setLevel(compressionLevel);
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

		// Validations
		if (image == null || out == null)
			return "";

		// Reset the data stream.
		this.dataStream.reset();
		// The type label goes first because writeChunk subtracts 4 bytes for it and the CRC covers
		// it.
		this.dataStream.write("IDAT".getBytes());

		// Compression initialization.
		this.deflater.reset();
		// A new stream is made for each encode over the reset deflater, because the previous one
		// was finished.
		this.deflaterStream = new DeflaterOutputStream(this.dataStream, this.deflater);

		// Start image production with this object as the consumer.
		this.producing = true;
		this.imageProducer = image.getSource();
		this.imageProducer.startProduction(this);
		// The loop rechecks the flag after each wake-up. Only imageComplete clears it, under this
		// same monitor.
		while (this.producing) {

			// Waiting.
			try {
				wait();
			} catch (InterruptedException ie) {
				// An interrupt is reported and the wait continues, so encode still blocks until
				// the image completes.
				ie.printStackTrace();
			}
		}

		// We complete the data compression.
		this.deflaterStream.finish();

		// The result is the decimal CRC of each chunk joined without separators.
		return encodeChunks(out);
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
			// 13 data bytes after the type label: width and height, then 5 single bytes (depth,
			// color type, compression, filter, interlace).
			header.write(8); // bit depth
			header.write(this.colorType); // color type
			header.write(0);
			header.write(0);
			header.write(0);
		} catch (IOException ie) {
		}
	}

	/**
	 * Sets the color model of the image.
	 * 
	 * @param model
	 *            Color model.
	 */
	public void setColorModel(ColorModel model) {
	}

	/**
	 * Sets the pixel values.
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
	public abstract void setPixels(int x, int y, int w, int h, ColorModel model, int[] data, int off, int scansize);

	/**
	 * Sets the pixel values.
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

		// In this scenario, convert the array of bytes to integers.
		int[] idata = new int[data.length];
		for (int index = 0; index < idata.length; index++)
			idata[index] = data[index] & 0xFF;
		setPixels(x, y, w, h, model, idata, off, scansize);

	}

	/**
	 * Notifies to the encoder that he has completed the generation of the image.
	 * 
	 * @param status
	 *            Completion status of the image.
	 */
	public synchronized void imageComplete(int status) {
		// Notify image generator that we are not going to receive more data.
		this.imageProducer.removeConsumer(this);

		// Notify encode thread that the image has been generated completely
		// so that you can finish
		// building the PNG.
		this.producing = false;
		// This wakes encode, which is waiting on this monitor for producing to become false.
		notifyAll();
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
		return String.valueOf(writeChunk(this.headerStream, out)) + String.valueOf(writeChunk(this.dataStream, out));
	}

	/**
	 * Writes chunk to the output stream.
	 * 
	 * @param chunk
	 *            Chunk that is written.
	 * @param out
	 *            The output stream.
	 * @return CRC value.
	 * @throws IOException
	 *             I/O exception.
	 */
	protected long writeChunk(ByteArrayOutputStream chunk, DataOutputStream out) throws IOException {

		// Values to return.
		long crcValue = 0;

		// Validations
		if (chunk == null || out == null)
			return crcValue;

		// Write the header to the output stream.
		// Write the length of the chunk, but do not include the length of the
		// labels ("IHDR", "IDAT", etc.) or the size of checksum.
		int length = chunk.size() - 4;
		out.writeInt(length);

		// We write the chunk to the output stream.
		byte data[] = chunk.toByteArray();
		out.write(data);

		// Calculate the checksum and write it in the output stream.
		this.crc.reset();
		// Per PNG, the CRC covers the type and data bytes but not the length field.
		this.crc.update(data);
		crcValue = this.crc.getValue();
		// A CRC32 value fits in 32 bits, so the cast writes all of it.
		out.writeInt((int) crcValue);

		return crcValue;
	}

	/**
	 * no need to implement
	 */
	public void setProperties(Hashtable props) {
	}

	/**
	 * no need to implement
	 */
	public void setHints(int hintflags) {
	}
}
