package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address64;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Address that represents ARM physical memory space in 64-bit mode
 */
public class AddressARM64Physical extends Address64 {

	/**
	 * Constructs an <code>AddressARM64Physical</code> from a String.
	 * 
	 * @param anAddress address encoded in hex
	 * @exception <code>AddressFormatException</code> thrown if the String contains more than 64 bits of data.
	 */
	public AddressARM64Physical(final String anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Constructs an <code>AddressARM64Physical</code> from a long. Only the first 64 bits are considered.
	 * 
	 * @param anAddress address
	 */
	public AddressARM64Physical(final long anAddress) {
		super(anAddress);
	}

	@Override
	public IAddress addOffset(final long anOffset) {
		// The long sum wraps without error, so 0xFFFFFFFFFFFFFFF0 + 0x20 gives 0x10. The long
		// constructor throws no checked exception.
		return new AddressARM64Physical(address + anOffset);
	}

	@Override
	public IAddressSpace getAddressSpace() {
		// Results of addOffset are rebuilt as this class, so they keep this space.
		return ARMAddressSpaces.PHYSICAL64;
	}

}
