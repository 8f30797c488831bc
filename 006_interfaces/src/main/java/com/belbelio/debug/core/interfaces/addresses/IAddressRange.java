package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.util.tree.IInterval;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * All parameters and returns here are non-null by default; getEnd is the one declared exception
 * and may return null.
 */
@DefaultAnnotation(NonNull.class)
public interface IAddressRange extends IInterval<IAddress>
{
	/**
	 * Get start of address range.
	 * @return start address
	 */
	public IAddress getStart();
	
	/**
	 * Get end of address range.
	 * @return end address or <code>null</code> if the end is not defined/supported.
	 */
	public @Nullable IAddress getEnd();

	/**
	 * Checks if the given address is present in the range.
	 */
	public boolean contains(IAddress address);
	
	/**
	 * Checks if this range is within the specified address range.
	 */
	public boolean isWithinRange(IAddressRange otherRange);
}
