package com.belbelio.debug.core.interfaces.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Interface containing semihosting heap information
 */
public interface ISemihostingHeapInfo
{
	/**
	 * @return The base address of the heap
	 */
	public IAddress getHeapBase();

	/**
	 * @return The limit address of the heap
	 */
	public IAddress getHeapLimit();

	/**
	 * @return The base address of the stack
	 */
	public IAddress getStackBase();

	/**
	 * @return The limit address of the stack
	 */
	public IAddress getStackLimit();
}
