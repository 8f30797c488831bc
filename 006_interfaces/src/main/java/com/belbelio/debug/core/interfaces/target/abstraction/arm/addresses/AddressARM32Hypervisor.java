/*
 * Represents a 32-bit address that belongs to the hypervisor space, built on Address32. It can be
 * parsed from text, taken from a long, or shifted with addOffset, and each instance reports the
 * shared HYPERVISOR space.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address32;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

public class AddressARM32Hypervisor extends Address32{

	public AddressARM32Hypervisor(String address) throws AddressFormatException {
		super(address);
	}

	public AddressARM32Hypervisor(long address) throws AddressFormatException {
		super(address);
	}

	/**
	 * This private constructor is reached only through addOffset. It receives the inherited int
	 * address and the requested offset, so the subclass type is kept after shifting.
	 */
	private AddressARM32Hypervisor(int internalAddress, long offset) {
		super(internalAddress, offset);
	}
	
	/**
	 * Returns a new AddressARM32Hypervisor built from this address and the offset. This object
	 * itself is left as it was.
	 */
	@Override
	public IAddress addOffset(long offset) {
		return new AddressARM32Hypervisor(address, offset);
	}
	
	@Override
	public IAddressSpace getAddressSpace() {
		return ARMAddressSpaces.HYPERVISOR;
	}

}
