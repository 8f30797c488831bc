/*
 * Represents a 32-bit address in the ARM physical space, extending Address32. It is parsed from
 * text, converted from a long, or shifted with addOffset, and each instance reports
 * ARMAddressSpaces.PHYSICAL.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address32;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

public class AddressARM32Physical extends Address32{

	public AddressARM32Physical(String address) throws AddressFormatException {
		super(address);
	}

	public AddressARM32Physical(long address) throws AddressFormatException {
		super(address);
	}

	/**
	 * This constructor is private and is used only by addOffset to combine the inherited address
	 * with an offset.
	 */
	private AddressARM32Physical(int internalAddress, long offset) {
		super(internalAddress, offset);
	}
	
	@Override
	public IAddress addOffset(long offset) {
		return new AddressARM32Physical(address, offset);
	}
	
	/**
	 * Returns the shared PHYSICAL constant. That is the instance whose createAddress overloads
	 * construct this class.
	 */
	@Override
	public IAddressSpace getAddressSpace() {
		return ARMAddressSpaces.PHYSICAL;
	}

}
