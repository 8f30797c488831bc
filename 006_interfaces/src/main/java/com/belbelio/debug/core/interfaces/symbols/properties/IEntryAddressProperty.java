package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * 	A property about a symbol entry address
 */
public interface IEntryAddressProperty {

	/**
	 * @return Indicates if the EntryAddress property is defined
	 * @throws DebugException
	 */
	public boolean hasEntryAddress() throws DebugException;

	/**
	 * @return the entry address
	 * @throws DebugException
	 */
	public IAddress getEntryAddress() throws DebugException;

	/**
	 * Sets the entry address.
	 * 
	 * @param entryAddress  - The entry address to set.
	 * @throws DebugException
	 */
	public void setEntryAddress(IAddress entryAddress) throws DebugException;
}
