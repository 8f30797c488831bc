/*
 * Represents a 32-bit address in the ARM normal physical space, extending Address32. Instances
 * come from text, from a long, or from addOffset, and each reports
 * ARMAddressSpaces.NORMAL_PHYSICAL.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address32;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

public class AddressARM32NormalPhysical extends Address32{

	public AddressARM32NormalPhysical(String address) throws AddressFormatException {
		super(address);
	}

	public AddressARM32NormalPhysical(long address) throws AddressFormatException {
		super(address);
	}

	/**
	 * This constructor is private and is used only by addOffset, which passes the inherited int
	 * address and the offset so that the result keeps this class.
	 */
	private AddressARM32NormalPhysical(int internalAddress, long offset) {
		super(internalAddress, offset);
	}
	
	@Override
	public IAddress addOffset(long offset) {
		return new AddressARM32NormalPhysical(address, offset);
	}
	
	/**
	 * Returns the shared NORMAL_PHYSICAL constant rather than a new space object, so every address
	 * of this class reports the same space instance.
	 */
	@Override
	public IAddressSpace getAddressSpace() {
		return ARMAddressSpaces.NORMAL_PHYSICAL;
	}

}
