/*
 * Describes the ARM 32-bit physical address space as a factory that builds an AddressARM32Physical
 * from a linear value or from text. Those addresses report ARMAddressSpaces.PHYSICAL, and
 * isVirtual is false.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM32AddressSpacePhysical extends AddressSpace {
	
	private static final String PREFIX = "P"; //$NON-NLS-1$
	
	public ARM32AddressSpacePhysical() {
		// Unlike the other 32-bit spaces, this constructor is public and passes a third string, A,
		// to the superclass. The prefix P is the same string used by the ARM40 and ARM64 physical
		// spaces.
		super(Messages.PHYSICAL_ADDRESS_SPACE, PREFIX, "A"); //$NON-NLS-1$
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM32Physical(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM32Physical(addressString);
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

}
