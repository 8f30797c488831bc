/*
 * Wraps a location held in a register and formats it as the register's location text, prefixed
 * with "$" when that text equals the canonical name, plus a bit range when the value fills only
 * part of the register.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.registers.IRegister;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapper for {@link ILocation} REGISTER kind locations
 * 
 */
public class RegisterLocation extends Location {

	RegisterLocation(final ILocation value) {
		super(value);
	}

	/**
	 * Returns null when the wrapped location throws, which makes the string form empty.
	 */
	public IRegister getRegister() {
		IRegister register = null;
		try {
			register = getValue().getRegister();
		} catch (final DebugException e) {
			// ignore
		}
		return register;
	}

	@Override
	public Set<AddressLocation> getAddressLocations() {
		return Collections.emptySet();
	}

	@Override
	public Set<RegisterLocation> getRegisterLocations() {
		final Set<RegisterLocation> registers = new HashSet<RegisterLocation>();
		registers.add(this);
		return registers;
	}

	@Override
	protected String getLocationAsString(final boolean showRange) {
		final StringBuilder sb = new StringBuilder();

		final IRegister register = getRegister();
		if (register == null)
			return sb.toString();

		final String name = register.getName().getCanonicalName();
		String location;
		try {
			location = register.registerLocation();
		} catch (final DebugException e) {
			location = name;
		}

		// When location is same as canonical name (symbol) represent it with a prefix $
		if (location.equals(name))
			sb.append("$"); //$NON-NLS-1$

		sb.append(location);

		if (getSize() != getContainerSize()) {
			// Converts the offset into the index of the value's lowest bit counted from the other
			// end of the container; with a 32-bit container, offset 8 and size 8 this gives 16,
			// printed as "[23..16]".
			final long offset = getContainerSize() - getOffset() - getSize();
			sb.append("["); //$NON-NLS-1$
			sb.append(offset + getSize() - 1);
			if (getSize() > 1) {
				sb.append(".."); //$NON-NLS-1$
				sb.append(offset);
			}
			sb.append("]"); //$NON-NLS-1$
		}

		return sb.toString();
	}

	@Override
	public String getLocationAsString() {
		return getLocationAsString(false);
	}
}
