/*
 * Maps each ILocation kind to its Location wrapper subclass, so callers can tell the kind by the
 * wrapper's class.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.expressions.ILocation;

/**
 * Factory class for creating {@link IVariableLocation} subclasses
 * 
 */
public class LocationFactory {

	public static Location createLocation(final ILocation location) {
		switch (location.getKind()) {
		case LOCATION_NONE:
			return new NotPresentLocation(location);
		case LOCATION_NOT_ALIVE:
			return new NotAliveLocation(location);
		case LOCATION_ADDRESS:
			return new AddressLocation(location);
		case LOCATION_REGISTER:
			return new RegisterLocation(location);
		case LOCATION_VALUE:
			return new ValueLocation(location);
		case LOCATION_ADDRESS_VALUE:
			return new AddressValueLocation(location);
		case LOCATION_PIECE:
			return new PieceLocation(location);
		case LOCATION_LIST:
			return new ListLocation(location);
		}

		// Reached only for a kind with no case above; the caller then receives null instead of a
		// wrapper.
		return null;
	}
}
