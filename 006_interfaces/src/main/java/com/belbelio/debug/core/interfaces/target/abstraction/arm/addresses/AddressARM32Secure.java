package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address32;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Address that represents ARM32 secure memory space
 */
public class AddressARM32Secure extends Address32 {

	/**
	 * Constructs an <code>AddressARM32Secure</code> from a String.
	 * 
	 * @param anAddress address encoded in hex
	 * @exception <code>AddressFormatException</code> thrown if the String contains more than 32 bits of data.
	 */
	public AddressARM32Secure(final String anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Constructs an <code>AddressARM32Secure</code> from a long. Only the first 32 bits are considered.
	 * 
	 * @param anAddress address
	 * @exception <code>AddressFormatException</code> thrown if the value is larger than 32 bits. Valid values are between 0 and 2^32-1.
	 */
	public AddressARM32Secure(final long anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Called only by addOffset. It takes the int base and the offset separately and declares no
	 * AddressFormatException, so addOffset needs no checked-exception handling.
	 */
	private AddressARM32Secure(final int anAddress, final long anOffset) {
		super(anAddress, anOffset);
	}

	@Override
	public IAddress addOffset(final long anOffset) {
		return new AddressARM32Secure(address, anOffset);
	}

	@Override
	public IAddressSpace getAddressSpace() {
		// Every instance reports the secure space, including those built by addOffset.
		return ARMAddressSpaces.SECURE;
	}
}
