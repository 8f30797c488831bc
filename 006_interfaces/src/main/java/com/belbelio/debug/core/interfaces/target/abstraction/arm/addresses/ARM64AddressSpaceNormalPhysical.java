/*
 * Describes the ARM64 normal physical address space as a factory that builds an
 * AddressARM64NormalPhysical from a number or from text. It reports itself as not virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM64AddressSpaceNormalPhysical extends AddressSpace {
	
	/**
	 * PN reverses the 32-bit prefix NP. The two spaces therefore carry different prefixes under
	 * the same NORMAL_PHYSICAL_ADDRESS_SPACE message.
	 */
	private static final String PREFIX = "PN"; //$NON-NLS-1$
	
	ARM64AddressSpaceNormalPhysical() {
		super(Messages.NORMAL_PHYSICAL_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM64NormalPhysical(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM64NormalPhysical(addressString);
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

}
