/*
 * Describes the ARM 32-bit virtual address space as a factory that turns a linear value or a text
 * form into an AddressARM32Virtual. It reports itself as virtual.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressSpace;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

public class ARM32AddressSpaceVirtual extends AddressSpace {
	
	private static final String PREFIX = ""; //$NON-NLS-1$
	
	/**
	 * The constructor is public, unlike most sibling spaces. ARMAddressSpaces.VIRTUAL keeps the
	 * shared instance.
	 */
	public ARM32AddressSpaceVirtual() {
		super(Messages.VIRTUAL_ADDRESS_SPACE, PREFIX);
	}
	
	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		return new AddressARM32Virtual(linearAddress);
	}

	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		// Any format error comes from the AddressARM32Virtual string constructor and propagates to
		// the caller.
		return new AddressARM32Virtual(addressString);
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

}
