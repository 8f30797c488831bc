package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.blocks.IDataBlock;

import java.io.IOException;
import java.util.Iterator;

/**
 * Interface to read data from an image file. This low level interface
 * can be used to read the data raw from an image file. How image data
 * is interpreted internally depends on the associated symbol
 * parser. See {@link ISymbolParser}.
 * 
 */
public interface IImageData {

	/**
	 * Close the reader, and flush and free any buffers.
	 * 
	 * @throws IOException
	 *             the exception
	 */
	void close() throws IOException;

	/**
	 * Get an iterator to the blocks of data in the image file.
	 *
	 * @return the iterator for the blocks in the file.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	Iterator<IDataBlock> getBlocks() throws IOException;

	/**
	 * Get data from the image file..
	 * 
	 * @param startOffset
	 *            the start offset within the file.
	 * @param length
	 *            the length of the data to be got.
	 * @return the read data
	 */
	byte[] getData(long startOffset, long length) throws IOException, ImageReaderException;
}
