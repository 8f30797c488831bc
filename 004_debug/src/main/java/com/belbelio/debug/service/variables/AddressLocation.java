package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper for {@link ILocation} ADDRESS kind locations
 * 
 */
public class AddressLocation extends Location {

	/* 
	 * This sub-class is used for locations that are of address kind.  The location
	 * object provides the base address for the location and this will be incremented
	 * by the value of the offset.  
	 */
	private IAddress addr;
	/**
	 * Field initializers run after the superclass constructor, so getOffset() already sees the
	 * wrapped location. byteOffset and bitOffset are fixed here. For example, offset 13 gives
	 * byteOffset 1 and bitOffset 5.
	 */
	long offset = getOffset();
	int byteOffset = (int) (offset / 8);
	int bitOffset = (int) (offset % 8);

	/**
	 * Constructor.
	 * 
	 * @param value
	 */
	AddressLocation(final ILocation value) {
		super(value);
		try {
			addr = value.getAddress();

			offset = value.getOffset();
			// The address advances by whole bytes only; the leftover bits are shown through
			// bitOffset.
			if (offset != 0)
				addr = addr.addOffset(byteOffset);
		} catch (final DebugException e) {
			// A failed lookup leaves addr null, and getLocationAsString then returns an empty
			// string.
			addr = null;
		}
	}

	/**
	 * Returns the address
	 * 
	 * @return The address. Can be <code>null</code> on error.
	 */
	public IAddress getAddress() {
		return addr;
	}

	@Override
	public Set<AddressLocation> getAddressLocations() {
		final Set<AddressLocation> locations = new HashSet<AddressLocation>();
		locations.add(this);
		return locations;
	}

	@Override
	public Set<RegisterLocation> getRegisterLocations() {
		return Collections.emptySet();
	}

	@Override
	protected String getLocationAsString(final boolean showRange) {
		final StringBuilder sb = new StringBuilder();

		if (addr == null)
			return sb.toString();

		sb.append(addr.toString());
		final long size = getSize();
		// A range is appended when requested, or when the start or size is not byte aligned. For
		// example, bitOffset 5 and size 3 give "[5..7]", and a single bit gives "[5]".
		if (showRange || bitOffset != 0 || size % 8 != 0) {
			sb.append("["); //$NON-NLS-1$
			sb.append(bitOffset);
			if (size > 1) {
				sb.append(".."); //$NON-NLS-1$
				sb.append(bitOffset + size - 1);
			}
			sb.append("]"); //$NON-NLS-1$
		}
		return sb.toString();
	}

	@Override
	public String getLocationAsString() {
		return getLocationAsString(false);
	}
}
