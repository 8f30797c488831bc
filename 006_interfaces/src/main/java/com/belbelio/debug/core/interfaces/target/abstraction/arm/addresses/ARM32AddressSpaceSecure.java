/*
 * Describes the ARM 32-bit secure address space as a factory that builds an AddressARM32Secure
 * from a number or from text. It reports itself as virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM32AddressSpaceSecure extends AddressSpace {
	
	private static final String PREFIX = "S"; //$NON-NLS-1$
	
	/**
	 * The constructor is package-private. ARMAddressSpaces.SECURE holds the instance that the rest
	 * of the code uses.
	 */
	ARM32AddressSpaceSecure() {
		super(Messages.SECURE_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM32Secure(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM32Secure(addressString);
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

}
