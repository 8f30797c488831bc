/*
 * Describes the ARM64 normal EL1 address space as a factory that builds an AddressARM64EL1Normal
 * from a linear value or from text. It reports itself as virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM64AddressSpaceEL1Normal extends AddressSpace {
	
	private static final String PREFIX = "EL1N"; //$NON-NLS-1$
	
	/**
	 * The constructor is public. ARMAddressSpaces.EL1_NORMAL64 holds the instance that is shared
	 * across the package.
	 */
	public ARM64AddressSpaceEL1Normal() {
		super(Messages.EL1NORMAL_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM64EL1Normal(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM64EL1Normal(addressString);
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

}
