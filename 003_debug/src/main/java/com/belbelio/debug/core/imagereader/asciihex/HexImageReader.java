/*
 * Reads byte ranges from a hex-record image file through an AbstractHexParser. The constructor
 * queues a HexIndexImageJob that shares the same parser, so initialising and parsing are done by
 * that job and not here. getData resolves each address to an index entry, then to a record, and
 * joins the data of consecutive records into one array. Block listing, the end address and the
 * start address all come from the parser, and close and cleanup both close it.
 */
package com.belbelio.debug.core.imagereader.asciihex;

import com.belbelio.debug.core.imagereader.AbstractHexParser;
import com.belbelio.debug.core.imagereader.AbstractHexRecord;
import com.belbelio.debug.core.imagereader.AbstractJobsImageReader;
import com.belbelio.debug.core.imagereader.DataBlock;
import com.belbelio.debug.core.imagereader.EmptyFileException;
import com.belbelio.debug.core.imagereader.FileFormatException;
import com.belbelio.debug.core.imagereader.IndexEntry;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSection;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Virtual;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class HexImageReader extends AbstractJobsImageReader implements IImageReader
{
	private static Log log = LogFactory.getLog(HexImageReader.class);

	/**
	 * Shared with the indexing job queued in the constructor, and closed by close.
	 */
	final private AbstractHexParser parser;

	/**
	 * Constructor for a HexImageReader.
	 * @param parser
	 *            The parser for the hex file.
	 * @param file
	 *            The image file of the debuggee.
	 * @param imageProperties
	 *            The properties of the image.
	 * @throws DebugException 
	 */
	public HexImageReader(AbstractHexParser parser, File file, ImageProperties imageProperties) throws PropertyException, DebugException
	{
		super(file, imageProperties);

		log.debug("filename=" + file);

		this.parser = parser;

		addJob(new HexIndexImageJob(parser, file, this));
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.core.interfaces.image.IImageReader#close()
	 */
	@Override
	public void close() throws IOException
	{
		parser.close();
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.core.interfaces.image.IImageReader#getBlocks()
	 */
	@Override
	public Iterator<IDataBlock> getBlocks() throws IOException
	{
		return parser.getBlocks().iterator();
	}


	/**
	 * Copies length bytes starting at offset, even when they span several records. The first
	 * record is entered part-way at offset minus its data address, and later records are read from
	 * their start. Example: offset 0x105, length 20, with 16-byte records at 0x100 and 0x110. The
	 * first copy takes 11 bytes from index 5, so pos becomes 11. Looking up 0x105+11 = 0x110 gives
	 * the second record, and checkLength clamps its 16 bytes to 9, so pos reaches 20.
	 */
	@Override
	public byte[] getData(long offset, long length) throws IOException, ImageReaderException
	{
		byte[] result = new byte[(int) length];

		int pos = 0;

		AbstractHexRecord record = findRecordByOffset(offset);
		long startIndex = (offset - record.getAbsDataAddress());
		byte[] data = record.getData();

		// The first record can only give the bytes after startIndex, and those are clamped to what
		// is still needed.
		long actualLength = checkLength(length, pos, record.getDataLength() - startIndex);

		copyData(result, pos, data, (int) startIndex, actualLength);
		pos = (int) (pos + actualLength);

		while (pos < length)
		{
			record = findRecordByOffset(offset + pos);
			data = record.getData();

			actualLength = checkLength(length, pos, record.getDataLength());

			copyData(result, pos, data, 0, actualLength);

			pos = (int) (pos + actualLength);
		}

		return result;
	}


	/**
	 * Two-step lookup: the parser's index narrows the address to an entry, then that entry's
	 * records are searched in the image file.
	 */
	private AbstractHexRecord findRecordByOffset(long address) throws IOException, FileFormatException,
			EmptyFileException
	{
		IndexEntry entry = parser.findRecordByAddress(address);
		return parser.findRecordWithinIndexEntry(getFile(), entry, address);
	}


	/**
	 * toIndex is a local copy, so the caller must advance its own pos by the same length.
	 */
	private void copyData(byte[] toArray, int toIndex, byte[] fromArray, int fromIndex, long length)
	{
		for (int i = fromIndex; i < (fromIndex + length); i++)
		{
			toArray[toIndex++] = fromArray[i];
		}
	}


	/**
	 * Clamps a record's available byte count to the bytes still missing, length minus pos, so the
	 * last record never overruns the result array.
	 */
	private long checkLength(long length, int pos, long recordLength)
	{
		if (length - pos < recordLength)
		{
			recordLength = length - pos;
		}

		return recordLength;
	}


	/**
	 * Find the end of the image
	 *
	 * @return The end of the image.
	 * @throws IOException
	 */
	public IAddress getImageEndAddress() throws IOException, AddressFormatException
	{
		// the end of the last block
		int count = parser.getBlocks().size();
		// The end is exclusive: offset plus length of the last block in the parser's list, which
		// needs at least one block.
		DataBlock lastBlock = (DataBlock) parser.getBlocks().get(count - 1);
		return new AddressARM32Virtual(lastBlock.getOffset() + lastBlock.getLength());
	}


	/**
	 * baseAddress is not applied; the parser's start address is returned as it is.
	 */
	@Override
	public IAddress getExecutionStartAddress(IAddress baseAddress) throws IOException, ImageReaderException
	{
		return parser.getExecutionStartAddress();
	}


	@Override
	public void cleanup() throws IOException
	{
		close();
	}


	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.image.IImageReader#getSections()
	 */
	@Override
	public List<IImageSection> getSections()
	{
		return null;
	}
}
