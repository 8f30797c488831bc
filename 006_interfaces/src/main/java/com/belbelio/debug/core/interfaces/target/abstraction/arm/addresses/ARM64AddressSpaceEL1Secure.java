/*
 * Describes the ARM64 secure EL1 address space as a factory that builds an AddressARM64EL1Secure
 * from a number or from text. It reports itself as virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM64AddressSpaceEL1Secure extends AddressSpace {
	
	/**
	 * EL1S differs from the normal EL1 prefix EL1N only in its last letter.
	 */
	private static final String PREFIX = "EL1S"; //$NON-NLS-1$
	
	public ARM64AddressSpaceEL1Secure() {
		super(Messages.EL1SECURE_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM64EL1Secure(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM64EL1Secure(addressString);
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

}
