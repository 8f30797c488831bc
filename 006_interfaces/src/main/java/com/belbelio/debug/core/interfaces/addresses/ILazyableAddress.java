package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Lets callers treat a lazily computed, cached address and a fixed address the same way.
 */
public interface ILazyableAddress
{
	/**
	 * Gets an address, potentially lazy-evaluated.
	 * @return IAddress to be evaluated.
	 * @throws DebugException If an error occurs while obtaining the address.
	 */
	public IAddress getAddress() throws DebugException;
}
