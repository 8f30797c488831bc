package com.belbelio.debug.core.interfaces.blocks;

/**
 * Representation of a generic data/zero-data block.
 */
public interface IBlock
{

	/**
	 * Retrieve the offset.
	 * @return non-negative offset.
	 */
	public long getOffset();

	/**
	 * Retrieve the block length.
	 * @return non-negative block-length in bytes. May be zero!
	 */
	public long getLength();

	/**
	 * Check whether this block contains the given address.
	 * @param address
	 * @return <code>true</code> if the this block {@link #getOffset()} &lt;= address &lt; {@link #getOffset()} + {@link #getLength()} 
	 */
	public boolean containsAddress(long address);
	
}
