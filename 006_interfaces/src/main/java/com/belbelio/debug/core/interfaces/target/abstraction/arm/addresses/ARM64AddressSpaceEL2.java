/*
 * Describes the ARM64 EL2 address space as a factory that creates an AddressARM64EL2 from a linear
 * value or from text. isVirtual returns true.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM64AddressSpaceEL2 extends AddressSpace {
	
	private static final String PREFIX = "EL2"; //$NON-NLS-1$
	
	/**
	 * The constructor is public. ARMAddressSpaces.EL2_64 keeps the shared instance.
	 */
	public ARM64AddressSpaceEL2() {
		super(Messages.EL2ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM64EL2(linearAddress);
	}
	
	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM64EL2(addressString);
	}
	
	@Override
	public boolean isVirtual() {
		return true;
	}
	
}
