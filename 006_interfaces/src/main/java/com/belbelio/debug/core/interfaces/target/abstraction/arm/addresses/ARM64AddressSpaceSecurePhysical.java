/*
 * Describes the ARM64 secure physical address space as a factory that builds an
 * AddressARM64SecurePhysical from a number or from text. It reports itself as not virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM64AddressSpaceSecurePhysical extends AddressSpace {

	/**
	 * PS is the reverse of the 32-bit prefix SP. Both spaces share the
	 * SECURE_PHYSICAL_ADDRESS_SPACE display message.
	 */
	private static final String PREFIX = "PS"; //$NON-NLS-1$
	
	ARM64AddressSpaceSecurePhysical() {
		super(Messages.SECURE_PHYSICAL_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM64SecurePhysical(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM64SecurePhysical(addressString);
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

}
