/*
 * Describes the ARM 32-bit hypervisor address space as a factory: both createAddress overloads
 * build an AddressARM32Hypervisor from a linear number or from text, and isVirtual reports the
 * space as virtual. Each address it creates points back to the shared ARMAddressSpaces.HYPERVISOR
 * instance, not to this object.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM32AddressSpaceHypervisor extends AddressSpace {
	
	private static final String PREFIX = "H"; //$NON-NLS-1$
	
	/**
	 * The constructor is package-private, so instances are created inside this package, for
	 * example the HYPERVISOR constant.
	 */
	ARM32AddressSpaceHypervisor() {
		super(Messages.HYPERVISOR_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM32Hypervisor(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		return new AddressARM32Hypervisor(addressString);
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

}
