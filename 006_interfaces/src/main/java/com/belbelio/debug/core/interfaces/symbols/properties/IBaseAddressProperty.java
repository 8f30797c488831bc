package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A property about a base address
 */
public interface IBaseAddressProperty {

	/**
	 * @return the base address property
	 * @throws DebugException
	 */
	public IAddress getBaseAddress() throws DebugException;
	
	/**
	 * Set the base address.
	 * 
	 * @param baseAddress  The base address to set.
	 * @throws DebugException
	 */
	public void setBaseAddress(IAddress baseAddress) throws DebugException;

	/**
	 * Test if base address exists.
	 * 
	 * @return <code>true</code> if there is a base address defined.
	 * @throws DebugException
	 */
	public boolean hasBaseAddress() throws DebugException;
}
