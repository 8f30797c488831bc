/*
 * Represents a location split into pieces, each wrapped through LocationFactory when queried. The
 * address and register sets merge those of every piece, and the string form lists the pieces
 * separated by ", ".
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for {@link ILocation} PIECE kind locations
 * 
 */
public class PieceLocation extends Location {

	PieceLocation(final ILocation value) {
		super(value);
	}

	/**
	 * Builds a fresh list of wrappers on each call; a DebugException from listing the pieces
	 * yields whatever was collected before it.
	 */
	public List<Location> getPieces() {
		final List<Location> locations = new ArrayList<Location>();
		try {
			for (final ILocation v : getValue().listLocations()) {
				final Location loc = LocationFactory.createLocation(v);
				locations.add(loc);
			}
			return locations;
		} catch (final DebugException e) {
		}
		return locations;
	}

	@Override
	public Set<AddressLocation> getAddressLocations() {
		final Set<AddressLocation> locations = new HashSet<AddressLocation>();
		for (final Location location : getPieces()) {
			locations.addAll(location.getAddressLocations());
		}
		return locations;
	}

	@Override
	public Set<RegisterLocation> getRegisterLocations() {
		final Set<RegisterLocation> locations = new HashSet<RegisterLocation>();
		for (final Location location : getPieces()) {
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
		String separator = ""; //$NON-NLS-1$

		for (final Location location : getPieces()) {
			sb.append(separator);
			// Pieces are printed with showRange set, so an address piece always shows its bit
			// range: an 8-bit piece at bit offset 0 prints as its address followed by "[0..7]".
			sb.append(location.getLocationAsString(true));
			separator = ", "; //$NON-NLS-1$
		}

		return sb.toString();
	}
}
