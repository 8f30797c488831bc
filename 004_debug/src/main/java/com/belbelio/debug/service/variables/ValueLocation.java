/*
 * A Location for values that have no storage: it reports no address locations and no register
 * locations, and its location text is empty whether or not the range is requested.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.expressions.ILocation;

import java.util.Collections;
import java.util.Set;

public class ValueLocation extends Location {

	ValueLocation(ILocation value) {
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
	protected String getLocationAsString(boolean showRange) {
		return "";
	}
}
