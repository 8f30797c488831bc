/*
 * Describes the ARM64 virtual address space as a factory that creates an AddressARM64Virtual from
 * a linear value or from text. It reports itself as virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM64AddressSpaceVirtual extends AddressSpace {
	
	/**
	 * X separates this space from the 32-bit virtual space, which uses the same
	 * VIRTUAL_ADDRESS_SPACE message but a different prefix.
	 */
	private static final String PREFIX = "X"; //$NON-NLS-1$
	
	ARM64AddressSpaceVirtual() {
		super(Messages.VIRTUAL_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM64Virtual(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM64Virtual(addressString);
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

}
