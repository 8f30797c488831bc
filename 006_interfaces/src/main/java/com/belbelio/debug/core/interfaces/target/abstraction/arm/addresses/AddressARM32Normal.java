/*
 * Represents a 32-bit address in the ARM normal space, built on Address32. Instances come from a
 * string, a long, or an addOffset call, and each reports ARMAddressSpaces.NORMAL as its space.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address32;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

public class AddressARM32Normal extends Address32 {

	public AddressARM32Normal(String address) throws AddressFormatException {
		super(address);
	}

	public AddressARM32Normal(long address) throws AddressFormatException {
		super(address);
	}

	/**
	 * This constructor is private and is used only by addOffset, which passes the inherited
	 * address field together with the offset.
	 */
	private AddressARM32Normal(int internalAddress, long offset) {
		super(internalAddress, offset);
	}
	
	/**
	 * Creating a new AddressARM32Normal, rather than a plain Address32, keeps the shifted result
	 * in the normal space.
	 */
	@Override
	public IAddress addOffset(long offset) {
		return new AddressARM32Normal(address, offset);
	}
	
	@Override
	public IAddressSpace getAddressSpace() {
		return ARMAddressSpaces.NORMAL;
	}

}
