/*
 * Describes the ARM64 physical address space as a factory that builds an AddressARM64Physical from
 * a linear value or from text. isVirtual returns false.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM64AddressSpacePhysical extends AddressSpace {
	
	private static final String PREFIX = "P"; //$NON-NLS-1$
	
	/**
	 * The constructor is package-private. ARMAddressSpaces.PHYSICAL64 is the instance created
	 * here, and its prefix P matches that of the 32-bit physical space.
	 */
	ARM64AddressSpacePhysical() {
		super(Messages.PHYSICAL_ADDRESS_SPACE, PREFIX);
	}

	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM64Physical(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM64Physical(addressString);
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

}
