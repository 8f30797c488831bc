/*
 * Extends Register with an address. Each constructor builds the plain register first, then wraps
 * the long address in an AddressARM32Physical. Building that address may raise
 * AddressFormatException, and both constructors pass it on.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.AccessType;
import com.belbelio.debug.configdatabase.interfaces.ISpecialFunctionRegister;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.AddressARM32Physical;

public class SpecialFunctionRegister
	extends
		Register 
	implements
		ISpecialFunctionRegister
{
	private IAddress baseAddress;



	public SpecialFunctionRegister(
			String canonicalName,
			String displayName,
			String description,
			int sizeInBytes,
			AccessType access,
			long baseAddress)
		throws AddressFormatException
	{
		super(canonicalName, displayName, description, sizeInBytes, access);
		setBaseAddress(baseAddress);
	}
	
	public SpecialFunctionRegister(
				String regName,
				int size,
				long offsetAddress,
				AccessType access)
		throws AddressFormatException
	{
		// This form goes through the three-argument Register constructor, so display name and
		// description start null.
		super(regName, size, access);
		setBaseAddress(offsetAddress);
	}
	

	void setBaseAddress(long addr)
		throws AddressFormatException
	{
		baseAddress = new AddressARM32Physical(addr);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IAddress getAddress()
	{
		return baseAddress;
	}
	
}
