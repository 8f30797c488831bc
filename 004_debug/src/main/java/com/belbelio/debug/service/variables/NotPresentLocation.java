/*
 * Wraps a location of the none kind; it contributes no address or register locations to any
 * enclosing list or piece location, and prints as empty.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.expressions.ILocation;

import java.util.Collections;
import java.util.Set;

/**
 * Wrapper for {@link ILocation} NONE kind locations
 * 
 */
public class NotPresentLocation extends Location {

	NotPresentLocation(final ILocation value) {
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
		// Ignores showRange by calling the no-argument form, so both give the same empty text.
		return getLocationAsString();
	}

}
