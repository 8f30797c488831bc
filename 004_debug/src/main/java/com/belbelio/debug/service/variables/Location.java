package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;

/**
 * Wrapper for {@link ILocation} Location kind.
 * This provides a class hierarchy enabling detection of the type of the underlying wrapped value
 * 
 */
public abstract class Location implements IVariableLocation {

	/**
	 * The getters below swallow DebugException and return 0, so a 0 size, container size or offset
	 * can also mean the lookup failed.
	 */
	private final ILocation value;

	Location(final ILocation value) {
		this.value = value;
	}

	@Override
	public long getSize() {
		long size = 0;
		try {
			size = value.getSize();
		} catch (final DebugException e) {
			// ignore
		}
		return size;
	}

	@Override
	public long getContainerSize() {
		try {
			return value.getContainerSize();
		} catch (final DebugException e) {
			return 0;
		}
	}

	@Override
	public long getOffset() {
		long offset = 0;
		try {
			offset = value.getOffset();
		} catch (final DebugException e) {
			// ignore
		}
		return offset;
	}

	/**
	 * This is package-private so the subclasses in this package can query the wrapped location.
	 */
	ILocation getValue() {
		return value;
	}

	/*
	 * Return location as a string
	 */
	@Override
	public String toString() {
		// toString uses the subclass format without forcing a range.
		return getLocationAsString();
	}

	/**
	 * Returns the location as a string in a format appropriate for the location kind.
	 * Additional control over whole data range display.
	 * 
	 * @param showRange show all data range
	 * @return string representing the location
	 */
	protected abstract String getLocationAsString(boolean showRange);

}
