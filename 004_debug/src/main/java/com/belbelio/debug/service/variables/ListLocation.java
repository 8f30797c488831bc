/*
 * Represents a location made of a list of sub-locations, rebuilding wrapper objects for them
 * through LocationFactory on every query. The address and register sets are the union of the
 * children's sets, and the location string joins each child's default string with "; ".
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for {@link ILocation} LIST kind locations
 * 
 */
public class ListLocation extends Location {

	ListLocation(final ILocation value) {
		super(value);
	}

	/**
	 * Reads the wrapped location's sub-locations each time it is called; if that read throws
	 * DebugException, the list gathered so far is returned instead, which is empty when the
	 * failure comes first.
	 */
	public List<Location> getLocations() {
		final List<Location> locations = new ArrayList<Location>();
		try {
			for (final ILocation v : getValue().listLocations())
				locations.add(LocationFactory.createLocation(v));
			return locations;
		} catch (final DebugException e) {
		}
		return locations;
	}

	@Override
	public Set<AddressLocation> getAddressLocations() {
		final Set<AddressLocation> locations = new HashSet<AddressLocation>();
		for (final Location location : getLocations()) {
			locations.addAll(location.getAddressLocations());
		}
		return locations;
	}

	@Override
	public Set<RegisterLocation> getRegisterLocations() {
		final Set<RegisterLocation> locations = new HashSet<RegisterLocation>();
		for (final Location location : getLocations()) {
			locations.addAll(location.getRegisterLocations());
		}
		return locations;
	}

	@Override
	public String getLocationAsString() {
		return getLocationAsString(false);
	}

	@Override
	protected String getLocationAsString(final boolean showRange) {
		final StringBuilder sb = new StringBuilder();
		String seperator = ""; //$NON-NLS-1$

		for (final Location location : getLocations()) {
			sb.append(seperator);
			sb.append(location.getLocationAsString());
			seperator = "; "; //$NON-NLS-1$
		}
		return sb.toString();
	}
}
