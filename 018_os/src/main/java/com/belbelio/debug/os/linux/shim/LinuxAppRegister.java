/*
 * Wraps a register from the child connection so that reads and writes fail with RegisterException
 * once the connection reports the execution context terminated. Name, size, fields, properties,
 * location, comparison, equality and cache clearing all delegate to the wrapped register. The long
 * accessors go through getValue and setValue, so they get the same check. The group adapter in
 * LinuxAppRegisterProvider creates these instances when a register is added.
 */
package com.belbelio.debug.os.linux.shim;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.AbstractRegister;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.Messages;
import com.belbelio.util.ByteManipulator;

import java.util.List;

public class LinuxAppRegister extends AbstractRegister
{
	protected final IRegister underlyingRegister;
	/**
	 * The connection queried for termination on each read and write; it is the connection that was
	 * handed to the provider that created this wrapper.
	 */
	protected final IConnection connection;
	
	protected LinuxAppRegister(IConnection connection, IRegister underlyingRegister)
	{
		this.underlyingRegister = underlyingRegister;
		this.connection = connection;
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
	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException
	{
		// Converts whatever byte array getValue returns, so a terminated context shows up here as
		// the RegisterException thrown by getValue.
		return ByteManipulator.longFromBytes(getValue(execContext));
	}

	/**
	 * Example: the value 0x100000005 on a 32-bit register is cast to the int 5 before conversion,
	 * so the upper bits are dropped without any error.
	 */
	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException
	{
		// Registers of 64 bits or more take all eight bytes; smaller ones take the low 32 bits.
		setValue(execContext, getSize() >= 64 ? ByteManipulator.bytesFromLong(value) : ByteManipulator.bytesFromInt((int) value));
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
		underlyingRegister.clearCachedValue(execContext);
	}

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
		// Delegating equals and hashCode together keeps the two consistent with each other; the
		// result depends entirely on how the wrapped register compares against obj.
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

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		if (connection.isTerminated(execContext))
		{
			DebugException de = new DebugException(Messages.GDBSERVER_SENTINEL_NAME);
			// The canonical register name is formatted into the message and the DebugException is
			// attached as the cause; the wrapped register is never read.
			RegisterException re = new RegisterException(Messages.REGISTER_READ_FAILED.format(new Object[] { getName().getCanonicalName() }), de);
			throw re;
		}
		return underlyingRegister.getValue(execContext);
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
	{
		if (connection.isTerminated(execContext))
		{
			DebugException de = new DebugException(Messages.GDBSERVER_SENTINEL_NAME);
			// Same check as getValue; on a terminated context the value bytes never reach the
			// wrapped register.
			RegisterException re = new RegisterException(Messages.REGISTER_WRITE_FAILED.format(new Object[] { getName().getCanonicalName() }), de);
			throw re;
		}
		underlyingRegister.setValue(execContext, value);
		
	}
}
