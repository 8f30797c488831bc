package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address32;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Address that represents ARM32 secure physical memory space
 */
public class AddressARM32SecurePhysical extends Address32 {

	/**
	 * Constructs an <code>AddressARM32SecurePhysical</code> from a String.
	 * 
	 * @param anAddress address encoded in hex
	 * @exception <code>AddressFormatException</code> thrown if the String contains more than 32 bits of data.
	 */
	public AddressARM32SecurePhysical(final String anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Constructs an <code>AddressARM32SecurePhysical</code> from a long. Only the first 32 bits are considered.
	 * 
	 * @param anAddress address
	 * @exception <code>AddressFormatException</code> thrown if the value is larger than 32 bits. Valid values are between 0 and 2^32-1.
	 */
	public AddressARM32SecurePhysical(final long anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Called only by addOffset. It passes the int base and the offset to the superclass separately
	 * and declares no checked exception, unlike the public constructors.
	 */
	private AddressARM32SecurePhysical(final int anAddress, final long anOffset) {
		super(anAddress, anOffset);
	}

	@Override
	public IAddress addOffset(final long anOffset) {
		return new AddressARM32SecurePhysical(address, anOffset);
	}

	@Override
	public IAddressSpace getAddressSpace() {
		// Results of addOffset are built as this class, so they stay in secure physical space.
		return ARMAddressSpaces.SECURE_PHYSICAL;
	}
}
