package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.io.File;
import java.io.IOException;

/**
 * Interface implemented to write data blocks to an image object.
 *
 */
public interface IImageWriter {
	/**
	 * Open a file to write data to. Various parameters of the file
	 * affect the opened file, and this can cause various interplay of semantics which
	 * can make writing difficult. It is also useful to know that the {@see IImageWriter}
	 * operates in two modes. The first mode, utilises overlapping object files where new data
 	 * can enter over older data and hence replace it. The other mode enforces rules the overlap
 	 * is considered and illegal situation. It can be useful to know that these modes are
 	 * set by {@code allowOverlappingObjects boolean}.
 	 *
	 * @param fileName The name of the file to write.
	 * @param allowOverlappingObjects If <b>true</b> then this will
	 * allow overlapping regions of data to replace older data.
	 * @throws IOException Thrown if there was a problem opening the file.
	 * @throws ImageException 
	 */
	public void openFile(File fileName, boolean allowOverlappingObjects) throws IOException, ImageException;

	/**
	 * Write the header to indicate the format being written.
	 * Some formats require byte order information in the header.
	 *
	 *  @param byteOrder The order of the bytes used in multi-byte
	 *  values in the file header.
	 *
	 * @throws IOException Thrown if there is a problem writing the header. 
	 */
	public void writeHeader(ByteOrder byteOrder) throws IOException;

	/**
	 * Write a block of the file to the image writer.
	 *
	 * @param loadAddress The address where the required block of data is on the target.
	 * @param data The data to write at this address. The length indirectly defines the image size.
	 *
	 * @throws IOException Thrown if there is a problem writing the file.
	 * @throws AddressFormatException Thrown if the address isn't in the expected format. Or if not funcional an address is too big and will result in a exception being thrown.
	 */
	public void writeBlock(IAddress loadAddress, byte[] data) throws IOException, AddressFormatException;

	/**
	 * Write the footer to indicate the end of file.
	 */
	public void writeFooter();

	/** Close the file. */
	public void closeFile() throws IOException;
}
