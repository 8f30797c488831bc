/*
 * Describes the ARM 32-bit normal address space as a factory that turns a linear value or a text
 * form into an AddressARM32Normal. isVirtual returns true, so addresses in this space are treated
 * as virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM32AddressSpaceNormal extends AddressSpace {
	
	private static final String PREFIX = "N"; //$NON-NLS-1$
	
	/**
	 * The constructor is package-private. ARMAddressSpaces.NORMAL is the instance that
	 * AddressARM32Normal.getAddressSpace returns.
	 */
	ARM32AddressSpaceNormal() {
		super(Messages.NORMAL_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM32Normal(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM32Normal(addressString);
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

}
