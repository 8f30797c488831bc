/*
 * Wraps an existing register so that a stop-mode OS layer can decide how its value is read and
 * written for each execution context. Every other query, including identity, is passed straight to
 * the wrapped register. The subclasses in this package define getValue and setValue. The
 * long-valued accessors here call those two methods, so they follow whatever context routing a
 * subclass applies. The OS abstraction is only stored, for subclasses to reach through
 * getOsAbstraction.
 */
package com.belbelio.debug.os.stopmode.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.util.ByteManipulator;

import java.util.List;

@SuppressWarnings("restriction")
public abstract class AbstractStopModeRegister implements IRegister
{
	/**
	 * The wrapped register; it supplies the name, size, fields, properties and identity, and any
	 * value access a subclass forwards to it.
	 */
	private final IRegister underlyingRegister;
	private final StopModeOSAbstraction osAbstraction;

	protected AbstractStopModeRegister( IRegister underlyingRegister, StopModeOSAbstraction osAbstraction )
	{
		this.underlyingRegister = underlyingRegister;
		this.osAbstraction = osAbstraction;
	}

	@Override
	public IRegisterName getName()
	{
		return getUnderlyingRegister().getName();
	}

	@Override
	public int getSize() throws RegisterNotFoundException
	{
		return getUnderlyingRegister().getSize();
	}

	@Override
	public long getValueAsLong(final IExecutionContext execContext) throws DebugException, RegisterException
	{
		// Converts the bytes from this object's own getValue, not the wrapped register's, so a
		// subclass's stop-mode routing also applies to the long form.
		return ByteManipulator.longFromBytes( getValue( execContext ) );
	}

	public void setValueAsLong(final IExecutionContext execContext, final long value) throws DebugException, RegisterException {
		// When getSize() is 64 or more, all eight bytes of the long are written; otherwise the
		// value is cast to int, dropping its upper 32 bits, so writing 0x100000001 to a register
		// of size 32 writes 1.
		setValue( execContext, getSize() >= 64 ? ByteManipulator.bytesFromLong(value) : ByteManipulator.bytesFromInt((int) value));
	}

	@Override
	public List<IRegisterField> getFields() throws RegisterNotFoundException
	{
		return getUnderlyingRegister().getFields();
	}

	@Override
	public RegisterProperties getProperties() throws DebugException, RegisterException
	{
		return getUnderlyingRegister().getProperties();
	}

	@Override
	public void clearCachedValue(IExecutionContext execContext)
	{
		getUnderlyingRegister().clearCachedValue( execContext );
	}

	@Override
	public int compareTo(IRegister o)
	{
		return getUnderlyingRegister().compareTo(o);
	}

	@Override
	public String registerLocation() throws DebugException
	{
		return getUnderlyingRegister().registerLocation();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality, hashing and text are all decided by the wrapped register, so this wrapper
		// behaves in collections as that register's equals and hashCode dictate; hashCode below
		// keeps to the same source so the two stay consistent.
		return getUnderlyingRegister().equals(obj);
	}

	@Override
	public int hashCode()
	{
		return getUnderlyingRegister().hashCode();
	}

	@Override
	public String toString()
	{
		return getUnderlyingRegister().toString();
	}

	@Override
	public IAddress registerAddress() throws DebugException
	{
		return getUnderlyingRegister().registerAddress();
	}

	/**
	 * Exposed for subclasses, which need the OS abstraction to build their own lookups.
	 */
	public StopModeOSAbstraction getOsAbstraction()
	{
		return osAbstraction;
	}

	public IRegister getUnderlyingRegister()
	{
		return underlyingRegister;
	}

}
