/*
 * Wraps a location of the not-alive kind: it reports no addresses or registers and prints as an
 * empty string.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.expressions.ILocation;

import java.util.Collections;
import java.util.Set;

/**
 * Wrapper for {@link ILocation} NOT_ALIVE kind locations
 * 
 */
public class NotAliveLocation extends Location {

	NotAliveLocation(final ILocation value) {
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
		return ""; //$NON-NLS-1$
	}

	@Override
	protected String getLocationAsString(final boolean showRange) {
		// Delegates the other way from most Location subclasses, so both forms give the same empty
		// string.
		return getLocationAsString();
	}
}
