/*
 * Wraps a location of the address-value kind, which in this class names no memory address or
 * register: both location sets come back empty and the location string is always empty, whatever
 * showRange asks.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.expressions.ILocation;

import java.util.Collections;
import java.util.Set;

/**
 * Wrapper for {@link ILocation} ADDRESS_VALUE kind locations
 * 
 */
public class AddressValueLocation extends Location {

	AddressValueLocation(final ILocation value) {
		super(value);
	}

	@Override
	public Set<AddressLocation> getAddressLocations() {
		return Collections.emptySet();
	}

	@Override
	public Set<RegisterLocation> getRegisterLocations() {
		return Collections.emptySet();
	}

	@Override
	public String getLocationAsString() {
		return getLocationAsString(false);
	}

	@Override
	protected String getLocationAsString(final boolean showRange) {
		return ""; //$NON-NLS-1$
	}
}
