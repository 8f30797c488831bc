package com.belbelio.debug.core.interfaces.semihosting;

/**
 * Interface to be implemented by the debugger to allow the heap and stack information
 * to be easily passed back to the target, even at low debug levels.
 *
 */
public interface ISemihostingHeapInformation
{
	/**
	 * These are plain long addresses, unlike the IAddress values of ISemihostingHeapInfo.
	 */
	public long getStackBase();
	public long getStackEnd();
	public long getHeapBase();
	public long getHeapEnd();
}
