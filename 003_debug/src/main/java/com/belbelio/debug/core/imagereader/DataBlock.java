package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.image.IImageData;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;

import java.io.IOException;

/**
 * A DataBlock represents a set of image bytes between a minimum and maximum
 * address.
 *
 * Data blocks hold a reference to the underlying image reader implementation,
 * which provides the data on demand.
 */
public class DataBlock implements IDataBlock
{
	/**
	 * First address contained in this data block.
	 */
	final protected long address;

	/**
	 * Size of this data block, in bytes.
	 */
	final protected long length;

	/**
	 * Image data, used when returning the blocks data.
	 */
	final protected IImageData source;

	/**
	 * The constructor for use by the ImageReader.
	 *
	 * @param offset
	 *            start offset of the data block in the image
	 * @param length
	 *            size of the data block in bytes
	 * @param source
	 *            a reference to the image data
	 */
	public DataBlock(long offset, long length, IImageData source)
	{
		// A zero length is allowed; a negative length or a null source is rejected.
		if (length < 0)
            throw new IllegalArgumentException();

        if (source == null)
            throw new IllegalArgumentException();

        this.address = offset;
        this.length = length;
        this.source = source;
	}

	/**
	 * Returns the start offset of this data block.
	 *
	 * @return the offset in bytes
	 *
	 * @see IDataBlock#getOffset()
	 */
	public long getOffset()
	{
		return address;
	}

	/**
	 * Returns the size of this data block.
	 *
	 * @return the size in bytes
	 *
	 * @see IDataBlock#getLength()
	 */
	public long getLength()
	{
		return length;
	}

	/**
	 * Returns the data bytes for this data block reading from the specified
	 * start offset a specified length of data.
	 *
	 * @param offset
	 *            start offset of the data,
	 * @param length
	 *            number of bytes to retrieve
	 *
	 * @return the data
	 *
	 * @throws IOException
	 *             if the data retrieval fails
	 */
	public byte[] getData(long offset, long length) throws IOException
	{
		if (offset < 0)
			throw new IllegalArgumentException();

		if (length < 0)
			throw new IllegalArgumentException();

		// The requested range must lie inside the block. For a block of length 0x30, getData(0x20,
		// 0x10) passes but getData(0x21, 0x10) is rejected.
		if (offset + length > this.length)
			throw new IllegalArgumentException();

		// The block-relative offset is turned into an absolute image address before asking the
		// source. Reader errors are rethrown as IOException with the original as cause.
		try
		{
			// Get the data from the image source
			return source.getData(address + offset, length);
		}
		catch (ImageReaderException exception)
		{
			throw new IOException(exception.getMessage(), exception);
		}
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.blocks.IDataBlock#getData()
	 */
	public byte[] getData() throws IOException
	{
		// Whole block, from offset 0 through its full length.
		return getData(0, length);
	}

	/**
	 * Checks whether a data block contains an address.
	 *
	 * @param address
	 *            an address to check this data block against
	 *
	 * @return a boolean whether this block contains this address or not
	 */
	public boolean containsAddress(long address)
	{
	  // Half-open range [offset, offset + length), matching the index entries.
	  if((address >= getOffset()) && (address < (getOffset() + length)))
	    return true;

	  return false;
	}

	/**
	 * Provides a formatted string of the block.
	 *
	 * @return the formatted string of the block.
	 */
        @Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("DataBlock [Offset = ");
		str.append(address);
		str.append(" : Length = ");
		str.append(length);
		str.append("]");
		return str.toString();
	}

}
