/*
 * Stands for a value that has a size but no live storage: every read and write throws
 * DebugException with LOCATION_NOT_ALIVE. The size serves as both container and value size, at
 * offset 0.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class LocationNotAlive extends AbstractLocation implements ILocation {

	public LocationNotAlive(long sizeInBits) {
		super(sizeInBits, sizeInBits, 0);
	}
	
	@Override
	public byte[] readTyped(IExecutionContext execContext, int wordSize) throws DebugException, TargetException {
		throw new DebugException(Messages.LOCATION_NOT_ALIVE);
	}
	
	@Override
	public void writeTyped(IExecutionContext execContext, byte [] data, int wordSize) throws DebugException, TargetException {
		throw new DebugException(Messages.LOCATION_NOT_ALIVE);
	}

	@Override
	public LocationKind getKind() {
		return LocationKind.LOCATION_NOT_ALIVE;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		// A DebugException from getSize or getOffset is swallowed, which leaves the text built up
		// to that point.
		try {
			builder.append("Not Alive, ");
			builder.append("Size :" + getSize() + " , ");
			builder.append("Offset :" + getOffset());
		} catch (DebugException e) {
			// Fall through...
		}
		
		return builder.toString();
	}
	@Override
	public String getLocationAsString() throws DebugException, TargetException {
        // Gives the localised message rather than a description of a place.
        return Messages.LOCATION_NOT_ALIVE.getLocalisedValue();
	}
}
