package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address40;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Address that represents ARM physical memory space with 40-bit addresses
 */
public class AddressARM40Physical extends Address40 {
	/**
	 * Constructs an <code>AddressARM40Physical</code> from a String.
	 * 
	 * @param anAddress address encoded in hex
	 * @exception <code>AddressFormatException</code> thrown if the String is not a valid address.
	 */
	public AddressARM40Physical(final String anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Constructs an <code>AddressARM40Physical</code> from a long.
	 * 
	 * @param anAddress address
	 * @exception <code>AddressFormatException</code> thrown if the value is not a valid address.
	 */
	public AddressARM40Physical(final long anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Called only by addOffset. Here the base is a long, not an int as in the 32-bit classes. This
	 * constructor declares no AddressFormatException.
	 */
	private AddressARM40Physical(final long anAddress, final long anOffset) {
		super(anAddress, anOffset);
	}

	@Override
	public IAddress addOffset(final long anOffset) {
		return new AddressARM40Physical(address, anOffset);
	}

	@Override
	public IAddressSpace getAddressSpace() {
		// Results of addOffset are built as this class, so they stay in the physical space.
		return ARMAddressSpaces.PHYSICAL;
	}
}
