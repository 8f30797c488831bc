/*
 * Describes the ARM 32-bit secure physical address space as a factory that builds an
 * AddressARM32SecurePhysical from a linear value or from text. isVirtual returns false.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM32AddressSpaceSecurePhysical extends AddressSpace {

	/**
	 * SP is the 32-bit prefix. The ARM64 secure physical space uses PS under the same display
	 * message, so the two spaces can be told apart by prefix.
	 */
	private static final String PREFIX = "SP"; //$NON-NLS-1$
	
	ARM32AddressSpaceSecurePhysical() {
		super(Messages.SECURE_PHYSICAL_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM32SecurePhysical(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM32SecurePhysical(addressString);
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

}
