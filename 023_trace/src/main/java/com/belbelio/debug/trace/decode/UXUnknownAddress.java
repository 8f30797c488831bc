/*
 * Represents an unknown address with one shared instance per address space, kept in a static map
 * and created on first request. Its value and every offset are 0, and adding an offset returns the
 * same object. Ordering and width come from the space's zero address, while equality and hashing
 * depend only on the address space.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

import java.util.HashMap;

/**
 * Unknown Address.
 * <p>
 * This is the address used when the address is unknown.
 */
public class UXUnknownAddress implements IAddress
{
	// The addresses, one per address space.
	private static final HashMap<IAddressSpace, UXUnknownAddress> CACHE = new HashMap<IAddressSpace, UXUnknownAddress>(); 

	
	public static UXUnknownAddress getAddress(IAddressSpace addressSpace)
	{
		UXUnknownAddress ua = CACHE.get(addressSpace);
		
		if (ua == null)
		{
			// Stored on first request, so later calls with an equal space return this same object.
			ua = new UXUnknownAddress(addressSpace);
			CACHE.put(addressSpace, ua);
		}
		
		return ua;
	}
	
	
	private UXUnknownAddress(IAddressSpace addressSpace)
	{
		mAddressSpace = addressSpace;
	}
	
	
	private final IAddressSpace mAddressSpace;
	
	
	@Override
	public int hashCode()
	{
		return mAddressSpace.hashCode();
	}

	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		
		if (obj instanceof UXUnknownAddress)
		{
			return this.getAddressSpace().equals(((UXUnknownAddress)obj).mAddressSpace);
		}
		
		return false;
	}

	
	@Override
	public int compareTo(IAddress o)
	{
		// Orders this against o as the space's zero address would be ordered.
		return mAddressSpace.getZeroAddress().compareTo(o);
	}


	@Override
	public long getAddress()
	{
		return 0;
	}

	
	@Override
	public IAddressSpace getAddressSpace()
	{
		return mAddressSpace;
	}

	
	@Override
	public IAddress addOffset(long offset)
	{
		return this;
	}


	@Override
	public long offsetFrom(IAddress address) throws AddressFormatException
	{
		return 0;
	}

	
	@Override
	public int getSizeInBits()
	{
		return mAddressSpace.getZeroAddress().getSizeInBits();
	}
	
	
	@Override
	public String toString()
	{
		return getAddressSpace().toString() + "?";
	}
}
