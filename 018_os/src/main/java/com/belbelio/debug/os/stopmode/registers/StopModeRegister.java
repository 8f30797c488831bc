/*
 * Forms a base for registers that forward every query to a wrapped register and leave getValue and
 * setValue to subclasses. The wrapped register and the OS abstraction are protected final fields
 * that subclasses read directly. getValueAsLong and setValueAsLong convert through this object's
 * own getValue and setValue, so any routing a subclass adds applies to them too. Equality,
 * hashing, ordering and text all come from the wrapped register.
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
public abstract class StopModeRegister implements IRegister
{
	/**
	 * Both fields are set once in the constructor; being final, subclasses can read them but not
	 * replace them.
	 */
	protected final IRegister underlyingRegister;
	protected final StopModeOSAbstraction osAbstraction;

	protected StopModeRegister( IRegister underlyingRegister, StopModeOSAbstraction osAbstraction )
	{
		this.underlyingRegister = underlyingRegister;
		this.osAbstraction = osAbstraction;
	}

	@Override
	public IRegisterName getName()
	{
		return underlyingRegister.getName();
	}

	@Override
	public int getSize() throws RegisterNotFoundException
	{
		return underlyingRegister.getSize();
	}

	@Override
	public long getValueAsLong(final IExecutionContext execContext) throws DebugException, RegisterException
	{
		// Goes through this object's getValue rather than the wrapped register's, so a subclass's
		// context handling is kept.
		return ByteManipulator.longFromBytes( getValue( execContext ) );
	}

	public void setValueAsLong(final IExecutionContext execContext, final long value) throws DebugException, RegisterException {
		// A size of 64 or more writes the whole long; smaller sizes cast to int, so only the low
		// 32 bits reach setValue, e.g. 0x1FFFFFFFF becomes 0xFFFFFFFF.
		setValue( execContext, getSize() >= 64 ? ByteManipulator.bytesFromLong(value) : ByteManipulator.bytesFromInt((int) value));
	}

	@Override
	public List<IRegisterField> getFields() throws RegisterNotFoundException
	{
		return underlyingRegister.getFields();
	}

	@Override
	public RegisterProperties getProperties() throws DebugException, RegisterException
	{
		return underlyingRegister.getProperties();
	}

	@Override
	public void clearCachedValue(IExecutionContext execContext)
	{
		// This class keeps no cached value of its own, so clearing is left entirely to the wrapped
		// register.
		underlyingRegister.clearCachedValue( execContext );
	}


	@Override
	public int compareTo(IRegister o)
	{
		return underlyingRegister.compareTo(o);
	}

	@Override
	public String registerLocation() throws DebugException
	{
		return underlyingRegister.registerLocation();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality and hashCode below both defer to the wrapped register, so the pair stays
		// consistent for use in hash-based collections.
		return underlyingRegister.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return underlyingRegister.hashCode();
	}

	@Override
	public String toString()
	{
		return underlyingRegister.toString();
	}

	@Override
	public IAddress registerAddress() throws DebugException
	{
		return underlyingRegister.registerAddress();
	}

}
