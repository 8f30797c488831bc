/*
 * Describes a physical address space whose createAddress overloads build AddressARM40Physical
 * values from a number or from text. isVirtual returns false.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM40AddressSpacePhysical extends AddressSpace {
	
	/**
	 * P is also the prefix of the ARM32 and ARM64 physical spaces. Because the strings are equal,
	 * the prefix alone cannot distinguish these three spaces.
	 */
	private static final String PREFIX = "P"; //$NON-NLS-1$
	
	ARM40AddressSpacePhysical() {
		super(Messages.PHYSICAL_ADDRESS_SPACE, PREFIX);
	}

	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM40Physical(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM40Physical(addressString);
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

}
