/*
 * Describes the ARM 32-bit normal physical address space as a factory that turns a number or a
 * text form into an AddressARM32NormalPhysical. The space reports itself as not virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM32AddressSpaceNormalPhysical extends AddressSpace {
	
	private static final String PREFIX = "NP"; //$NON-NLS-1$
	
	ARM32AddressSpaceNormalPhysical() {
		super(Messages.NORMAL_PHYSICAL_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM32NormalPhysical(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM32NormalPhysical(addressString);
	}

	/**
	 * Returns false, unlike the virtual NORMAL space. Addresses here are therefore taken as
	 * physical, even though both spaces refer to normal memory.
	 */
	@Override
	public boolean isVirtual() {
		return false;
	}

}
