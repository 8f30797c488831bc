package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Object representing a lazy address that caches.
 */
public abstract class LazyAddress implements ILazyableAddress
{
	private IAddress address = null;
	
	@Override
	public IAddress getAddress() throws DebugException
	{
		// A null result from createAddress is not cached, so the next call runs createAddress
		// again.
		if(address==null) {
			address = createAddress();
		}
		return address;
	}

	/**
	 * @return the address generated.
	 * @throws DebugException
	 */
	protected abstract IAddress createAddress() throws DebugException;
	
}
