package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;

/**
 * A property relating to an address
 */
public interface IAddressProperty 
{
    /**
     * Check if address associated.
     * 
     * @return <code>true</code> if the property is defined.
     * @throws PropertyException
     * @throws DebugException
     */
	public boolean hasAddress() throws PropertyException, DebugException;

	/**
	 * @return the address
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public IAddress getAddress() throws PropertyException, DebugException;

	/**
	 * Set the associated address.
	 * 
	 * @param address  - The address to set.
	 * @throws PropertyException
	 * @throws DebugException
	 */
	public void setAddress(IAddress address) throws PropertyException, DebugException;
}
