package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;

import java.io.IOException;
import java.util.List;

/**
 * @brief To be implemented by a module that has a knowledge of a specific
 * image file format. It can read the data from an image file, and if it
 * implements {@link ISymbolParser} then this service will also extract
 * on-target addresses of the image and all of its features and other symbols
 * for use by the debug host.
 */
public interface IImageReader extends IImageData {
	
	/**
	 *
	 * @return The next job to perform on the image data (to read contents).
	 */
	public IJob nextJob();
	
	/**
	 * The number of jobs to process. Useful if you don't
	 * want to call nextJob to discover if there is no more jobs to perform.
	 * 
	 * @return The number of jobs to process.
	 */
	public int jobCount();	
	
	/**
	 * @brief Tell if there's more jobs to process or not.
	 * @return <code>false</code> if there aren't any more jobs to process.
	 */
	public boolean hasMoreJobs();

	/**
	 * @brief For Arm and ELF images, this will return the entry point.
	 * This is only used by the CLI symbol loading mode. The return from
	 * this function can help create an EntryPointBpt symbol. 
	 * @return If the debugger cannot find a startup address for
	 * execution to commence from, then this will return <code>null</code>.
	 * Otherwise it depends on the load offset to return an appropriate location.
	 * @throws IOException This exception means that there was a problem reading from the image.
	 * @throws ImageReaderException This exception means that a fault parsing image structure or parameter errors.
	 * @throws AddressFormatException
	 */
	public IAddress getExecutionStartAddress(IAddress load) throws IOException,
			ImageReaderException, AddressFormatException;
	
	/**
	 * @brief Closes any opened file handles and tidies up any open resources.
	 * @throws IOException
	 */
	public void cleanup() throws IOException;	
	
	/**
	 * Get the list of image sections. This doesn't need to be loaded
	 * from the target at the requirement in order for the memory sections to
	 * be interpreted.
	 */
	public List<IImageSection> getSections();
}
