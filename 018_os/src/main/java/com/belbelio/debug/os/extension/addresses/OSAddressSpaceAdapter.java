/*
 * Exposes a core address space through the extension interface. The prefix query is delegated, and
 * each created address is wrapped in an address adapter.
 */
package com.belbelio.debug.os.extension.addresses;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IAddressSpace;

public class OSAddressSpaceAdapter implements IAddressSpace {

	private final com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace addressSpace;

	OSAddressSpaceAdapter(com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace addressSpace) {
		this.addressSpace = addressSpace;
	}

	public IAddress createAddress(long linearAddress) throws DebugSessionException {
		try {
			return new OSAddressAdapter(addressSpace.createAddress(linearAddress));
		} catch (DebugException e) {
			// Core failures are rethrown as DebugSessionException, so extension callers see only
			// that type.
			throw new DebugSessionException(e);
		}
	}

	@Override
	public String getAddressPrefix() {
		return addressSpace.getAddressPrefix();
	}
}
