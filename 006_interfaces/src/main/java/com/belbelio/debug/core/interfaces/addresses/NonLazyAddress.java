/*
 * Wraps the address given at construction and returns that same reference from every getAddress
 * call, with no deferred work.
 */
package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Class representing an non-lazy address.
 */
public class NonLazyAddress implements ILazyableAddress
{
	private final IAddress address;

	public NonLazyAddress(IAddress address)
	{
		this.address = address;
	}
	
	@Override
	public IAddress getAddress() throws DebugException
	{
		return address;
	}

}
