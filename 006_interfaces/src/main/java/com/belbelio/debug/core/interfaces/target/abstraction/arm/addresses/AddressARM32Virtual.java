package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.addresses.Address32;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;

/**
 * Address that represents ARM32 virtual memory space
 */
public class AddressARM32Virtual extends Address32 {

	/**
	 * Constructs an <code>AddressARM32Virtual</code> from a String.
	 * 
	 * @param anAddress address encoded in hex
	 * @exception <code>AddressFormatException</code> thrown if the String contains more than 32 bits of data.
	 */
	public AddressARM32Virtual(final String anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Constructs an <code>AddressARM32Virtual</code> from a long. Only the first 32 bits are considered.
	 * 
	 * @param anAddress address
	 * @exception <code>AddressFormatException</code> thrown if the value is larger than 32 bits. Valid values are between 0 and 2^32-1.
	 */
	public AddressARM32Virtual(final long anAddress) throws AddressFormatException {
		super(anAddress);
	}

	/**
	 * Called only by addOffset. It takes the int base and the offset as separate values and throws
	 * no AddressFormatException.
	 */
	private AddressARM32Virtual(final int anAddress, final long anOffset) {
		super(anAddress, anOffset);
	}

	@Override
	public IAddress addOffset(final long anOffset) {
		return new AddressARM32Virtual(address, anOffset);
	}

	@Override
	public IAddressSpace getAddressSpace() {
		// Every instance reports the virtual space, including those built by addOffset.
		return ARMAddressSpaces.VIRTUAL;
	}
}
