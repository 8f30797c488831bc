/*
 * Marks a value that is not present. It reports kind LOCATION_NONE and keeps only a size, used as
 * both container and value size at offset 0. Every read and write throws DebugException with
 * LOCATION_NOT_PRESENT.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class LocationNotPresent extends AbstractLocation implements ILocation {

	public LocationNotPresent(long sizeInBits) {
		super(sizeInBits, sizeInBits, 0);
	}
	
	@Override
	public byte[] readTyped(IExecutionContext execContext, int wordSize) throws DebugException, TargetException {
		throw new DebugException(Messages.LOCATION_NOT_PRESENT);
	}
	
	@Override
	public void writeTyped(IExecutionContext execContext, byte [] data, int wordSize) throws DebugException, TargetException {
		throw new DebugException(Messages.LOCATION_NOT_PRESENT);
	}

	@Override
	public LocationKind getKind() {
		// createElementLocation turns this kind into another LocationNotPresent of the member's
		// size.
		return LocationKind.LOCATION_NONE;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		// A DebugException from getSize or getOffset is swallowed, which leaves the text built up
		// to that point.
		try {
			builder.append("Not Present, ");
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
        return Messages.LOCATION_NOT_PRESENT.getLocalisedValue();
    
	}
}
