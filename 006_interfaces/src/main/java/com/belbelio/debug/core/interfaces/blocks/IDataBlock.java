package com.belbelio.debug.core.interfaces.blocks;

import java.io.IOException;

/**
 * Block representing a memory block from an image or coredump.
 * <p>
 * Such blocks may contain actual data, which can be retrieved using the {@link #getData()} method,
 * or may, just like uninitialized sections in ELF images, only contain an offset/base and a length
 * without any associated data.
 */
public interface IDataBlock extends IBlock
{

	/**
	 * Get the data associated with this block, if any.
	 * @return data, always present, may be the empty array, never <code>null</code>
	 */
	public byte[] getData() throws IOException;

	/**
	 * Get the data associated with this block, if any.
	 * @param offset the offset at which the data is requested, <b>SHOULD</b> be at or above {@link #getOffset()}
	 * @param length the length of the data requested in bytes, <b>SHOULD NOT</b> exceed {@link #getLength()} 
	 * @return data, always present, may be the empty array, never <code>null</code>
	 */
	public byte[] getData(long offset, long length) throws IOException;

}
