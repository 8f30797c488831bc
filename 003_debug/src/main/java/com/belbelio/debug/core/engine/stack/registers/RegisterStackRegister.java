/*
 * Represents a register whose value in this frame is held in another register. Value reads and
 * writes, location and address all forward to that other register. Name, size, fields and
 * properties still come from the base register. A write therefore changes the holding register,
 * and toString shows the pairing as "base=holder".
 */
package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Register in a previous stack frame which has been saved in another register wrapped with a stack register.
 */
public class RegisterStackRegister extends AbstractStackRegister
{
	/** The register that this stack register references. */
	private final IRegister register;

	/**
	 * baseRegister is the register being described; register is the one that currently holds its
	 * value.
	 */
	RegisterStackRegister(IRegister baseRegister, IRegister register)
	{
		super(baseRegister);
		this.register = register;
	}

	public boolean registerIsSaved()
	{
		return true;
	}

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		// The bytes come back exactly as the holding register returns them; nothing adjusts for a
		// size difference between the two registers.
		return register.getValue(execContext);
	}

	@Override
	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException
	{
		return register.getValueAsLong(execContext);
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
	{
		// Writing through this wrapper modifies the holding register's value.
		register.setValue(execContext, value);
	}

	@Override
	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException
	{
		register.setValueAsLong(execContext, value);
	}

	@Override
	public String registerLocation() throws DebugException
	{
		return register.registerLocation();
	}
	
	@Override
	public IAddress registerAddress() throws DebugException
	{
		// Returns whatever the holding register reports, including null when it has no memory
		// address.
		return register.registerAddress();
	}

	@Override
	public String toString()
	{
		// Uses the holding register's name object in its string form after the base register's
		// short name.
		return super.toString() + "=" + register.getName(); //$NON-NLS-1$
	}
}
