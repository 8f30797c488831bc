package com.belbelio.debug.core.interfaces.semihosting;

import java.io.IOException;

/**
 * Semihosting file.
 */
public interface ISemihostingFile
{
	/**
	 * Write a buffer to a file
	 *
	 * @param data buffer to write
	 */
	public void write(byte[] data) throws IOException;

	/**
	 * Read data from a file
	 *
	 * @param buffer to put data in
	 * @param length amount to attempt to read
	 *
	 * @return amount read
	 */
	public int read(byte[] buffer, int length) throws IOException;

	/**
	 * Seek to a position in a file
	 *
	 * @param position to move to
	 */
	public void seek(long position) throws IOException;

	/**
	 * Close a file
	 */
	public void close() throws IOException;

	/**
	 * Open the file
	 */
	public void open() throws IOException;

	/**
	 * Get the filename of the file
	 */
	public String getFilename();

	/**
	 * Get the file mode
	 */
	public FileMode getMode();

	/**
	 * Get the file handle
	 */
	public long getFileHandle();

	/**
	 * Get the size of the file
	 */
	public long length() throws IOException;
}
