package com.belbelio.debug.core.imagereader.binary;

import com.belbelio.debug.core.imagereader.AbstractJobsImageReader;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSection;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A class to perform administration and access functions on raw binary image files.
 */
public class BinaryImageReader extends AbstractJobsImageReader implements IImageReader {

	// The in file for reading
	private RandomAccessFile inFile;

	// Set of datablocks contained in the file.
	private Set<IDataBlock> dataBlockSet;

	private static Log log = LogFactory.getLog(BinaryImageReader.class);

	/**
	 * Constructor for BinaryImageReader.
	 *
	 * @param file
	 *            the input image to read
	 * @param imageProperties
	 *            the image properties (for ImageProperties.DISPLAY_NAME)
	 * @throws PropertyException
	 *             if a required property is not found
	 * @throws DebugException
	 *             if there are problems reading, parsing or constructing the image
	 */
	public BinaryImageReader(File file, ImageProperties imageProperties) throws PropertyException, DebugException {
		super(file, imageProperties);

		log.debug("filename=" + file);

		// The index job opens the file and builds the block set through setImageFile and
		// setDataBlocks, so getData, getBlocks and getImageEndAddress need that job to have run
		// first. The job is given the base address so its single block starts there.
		addJob(new BinaryIndexImageJob(file, this, getBaseAddress().getAddress()));
	}

	/**
	 * Close any <code>InputStream</code>s.
	 *
	 * @exception IOException
	 *                when upper stream close causes an error
	 */
	@Override
	public void close() throws IOException {
		// inFile stays null if the index job failed to open the file, so close must tolerate that.
		if (inFile != null) {
			inFile.close();
		}
	}

	/**
	 * Get an <code>Iterator</code> of <code>DataBlock</code>s associated with this <code>BinaryImageReader</code>.
	 *
	 * @return Iterator class containg the <code>Set&lt;IDataBlock&gt;</code> of <code>DataBlock</code>'s associated with this <code>BinaryImageReader</code>.
	 * @exception IOException
	 *                never
	 */
	@Override
	public Iterator<IDataBlock> getBlocks() throws IOException {
		// The set is whatever the index job stored, which for a binary image is one block covering
		// the whole file.
		return (dataBlockSet.iterator());
	}

	/**
	 * Seeks for address specified, reads and returns length specified.
	 *
	 * @param startAdd
	 *            the absolute load address of the data to be read
	 * @param length
	 *            the number of bytes to read
	 * @return a byte array containing the requested data
	 * @exception IOException
	 *                if there is a problem reading a file
	 */
	@Override
	public byte[] getData(long startAdd, long length) throws IOException {
		// Turns the absolute load address into a file offset. For example, with base 0x8000 a
		// request for 0x8010 seeks to offset 0x10.
		startAdd -= getBaseAddress().getAddress();

		// An address below the base lies before the first byte of the file.
		if (startAdd < 0) {
			throw new IllegalArgumentException();
		}

		if (length <= 0) {
			throw new IllegalArgumentException();
		}

		// The length is narrowed to int, so one request is limited to what a Java array can hold.
		byte[] data = new byte[(int) length];

		inFile.seek(startAdd);

		// A read that reaches the end of the file may return fewer bytes than asked. The array is
		// trimmed to the count actually read so callers never see padding.
		int read = Math.max(0, inFile.read(data));
		if (read < length) {
			byte[] newData = new byte[read];
			System.arraycopy(data, 0, newData, 0, read);
			data = newData;
		}

		return data;
	}

	public void setDataBlocks(Set<IDataBlock> dataBlockSet) {
		this.dataBlockSet = dataBlockSet;
	}

	public void setImageFile(RandomAccessFile imageFile) {
		this.inFile = imageFile;
	}

    /**
     * Gives the address just past the last byte. For example, base 0x8000 with a 0x100-byte file
     * gives 0x8100.
     */
    public IAddress getImageEndAddress() throws IOException, AddressFormatException {
    	return getBaseAddress().addOffset(inFile.length());
    }

    @Override
    public List<IImageSection> getSections() {
        // A raw binary has no section table.
        return null;
    }

    @Override
    public IAddress getExecutionStartAddress(IAddress loadAddress) throws IOException, ImageReaderException {
        // A raw binary carries no entry point.
        return null;
    }

    @Override
    public void cleanup() throws IOException {
       // Cleanup only releases the open image file.
       close();
    }
}
