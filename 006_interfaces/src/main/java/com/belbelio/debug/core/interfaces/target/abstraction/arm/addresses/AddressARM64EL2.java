package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address64;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Address that represents ARM64 EL2 memory space
 */
public class AddressARM64EL2 extends Address64 {

	/**
	 * Constructs an <code>AddressARM64EL2</code> from a String.
	 * 
	 * @param anAddress address encoded in hex
	 * @exception <code>AddressFormatException</code> thrown if the String contains more than 64 bits of data.
	 */
	public AddressARM64EL2(final String anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Constructs an <code>AddressARM64EL2</code> from a long. Only the first 64 bits are considered.
	 * 
	 * @param anAddress address
	 */
	public AddressARM64EL2(final long anAddress) {
		super(anAddress);
	}

	@Override
	public IAddressSpace getAddressSpace() {
		// Results of addOffset are rebuilt as this class, so they keep this space.
		return ARMAddressSpaces.EL2_64;
	}


	@Override
	public IAddress addOffset(final long anOffset) {
		// The sum wraps in long arithmetic, so 0xFFFFFFFFFFFFFFF0 + 0x20 gives 0x10. The long
		// constructor throws no checked exception.
		return new AddressARM64EL2(address + anOffset);
	}
}
