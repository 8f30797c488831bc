/*
 * Wraps a core debugger address so it can be passed through the extension address interface. Each
 * query is delegated to the wrapped address, and results are wrapped back in adapters. Ordering
 * compares the address-space prefix first, then the linear address as an unsigned 64-bit value.
 */
package com.belbelio.debug.os.extension.addresses;

import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.IAddressSpace;

public class OSAddressAdapter implements IAddress {

	private final com.belbelio.debug.core.interfaces.addresses.IAddress address;

	public OSAddressAdapter(com.belbelio.debug.core.interfaces.addresses.IAddress address) {
		this.address = address;
	}

	@Override
	public IAddressSpace getAddressSpace() {
		return new OSAddressSpaceAdapter(address.getAddressSpace());
	}

	@Override
	public long getLinearAddress() {
		return address.getAddress();
	}

	public IAddress addOffset(long offset) {
		return new OSAddressAdapter(address.addOffset(offset));
	}

	@Override
	public String toString() {
		return address.toString();
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		// Requires the exact class, so an instance of a subclass never equals this adapter.
		if (obj.getClass() != getClass())
			return false;

		OSAddressAdapter cast = (OSAddressAdapter) obj;
		return address.equals(cast.address);
	}

	@Override
	public int compareTo(IAddress obj) {
		String otherPrefix = obj.getAddressSpace().getAddressPrefix();
		int result = this.address.getAddressSpace().getAddressPrefix().compareTo(otherPrefix);

		// we should also compare the bits of the linear addresses in this space
		if (result == 0) {
			long objAddr = obj.getLinearAddress();
			long thisAddr = this.address.getAddress();

			// The upper and lower 32-bit halves are compared separately so that each difference
			// stays in range and follows unsigned order. For example, 0x1_0000_0000 against
			// 0xFFFFFFFF gives top halves 1 and 0, hence 1.
			long thisTop32 = thisAddr >>> 32;
			long objTop32 = objAddr >>> 32;

			long inter = (thisTop32 & 0xffffffffL) - objTop32;
			// inter >> 63 is -1 for a negative difference, and -inter >>> 63 is 1 for a positive
			// one, so the OR yields -1, 0 or 1.
			result = (int) ((inter >> 63) | (-inter >>> 63));

			if (result == 0) {
				inter = (thisAddr & 0xffffffffL) - (objAddr & 0xffffffffL);
				result = (int) ((inter >> 63) | (-inter >>> 63));
			}
		}

		return result;
	}
}
