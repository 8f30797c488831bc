package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address64;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Address that represents ARM64 EL1 memory space located in Normal security state
 */
public class AddressARM64EL1Normal extends Address64 {

	/**
	 * Constructs an <code>AddressARM64EL1Normal</code> from a String.
	 * 
	 * @param anAddress address encoded in hex
	 * @exception <code>AddressFormatException</code> thrown if the String contains more than 64 bits of data.
	 */
	public AddressARM64EL1Normal(final String anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Constructs an <code>AddressARM64EL1Normal</code> from a long. Only the first 64 bits are considered.
	 * 
	 * @param anAddress address
	 */
	public AddressARM64EL1Normal(final long anAddress) {
		super(anAddress);
	}

	@Override
	public IAddressSpace getAddressSpace() {
		// Results of addOffset are rebuilt as this class, so they keep this space.
		return ARMAddressSpaces.EL1_NORMAL64;
	}


	@Override
	public IAddress addOffset(final long anOffset) {
		// The sum uses long arithmetic and wraps without error, so 0xFFFFFFFFFFFFFFF0 + 0x20 gives
		// 0x10. The long constructor declares no exception.
		return new AddressARM64EL1Normal(address + anOffset);
	}
}
