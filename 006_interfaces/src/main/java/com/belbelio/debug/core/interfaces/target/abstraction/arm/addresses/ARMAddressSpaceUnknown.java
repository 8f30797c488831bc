/*
 * Provides a placeholder address space that cannot produce addresses. Both createAddress overloads
 * throw AddressFormatException for every input, and isVirtual reports false.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARMAddressSpaceUnknown extends AddressSpace {
	
	private static final String PREFIX = ""; //$NON-NLS-1$

	ARMAddressSpaceUnknown() {
		super(Messages.UNKNOWN_ADDRESS_SPACE, PREFIX);
	}
	
	/**
	 * The linear value is ignored, so even 0 fails with the ADDRESS_SPACE_UNKNOWN message. Callers
	 * must handle the exception rather than expect an address back.
	 */
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		throw new AddressFormatException(Messages.ADDRESS_SPACE_UNKNOWN);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		// Text input is rejected the same way, whatever its content.
		throw new AddressFormatException(Messages.ADDRESS_SPACE_UNKNOWN);
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

}
