/*
 * Supplies the descriptive side of a stack register by forwarding name, size, fields and
 * properties to the base register given at construction. Value access, location and address are
 * left to subclasses. Cache clearing is forwarded too, so clearing a stack register clears the
 * base register's cached value for that execution context.
 */
package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.AbstractRegister;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Base class for stack registers, delegating the register description to a base register.
 */
public abstract class AbstractStackRegister extends AbstractRegister implements IStackRegister
{
	/**
	 * Describes the physical register this frame-relative register stands for; it is set once and
	 * never reassigned.
	 */
	private final IRegister baseRegister;

	AbstractStackRegister(IRegister baseRegister)
	{
		this.baseRegister = baseRegister;
	}

	@Override
	public IRegisterName getName()
	{
		return baseRegister.getName();
	}
	
	@Override
	public int getSize() throws RegisterNotFoundException
	{
		return baseRegister.getSize();
	}

	@Override
	public List<IRegisterField> getFields() throws RegisterNotFoundException
	{
		return baseRegister.getFields();
	}

	@Override
	public RegisterProperties getProperties() throws DebugException, RegisterException
	{
		return baseRegister.getProperties();
	}
	
	@Override
	public void clearCachedValue(IExecutionContext execContext)
	{
		baseRegister.clearCachedValue(execContext);
	}

	@Override
	public String toString()
	{
		// Uses the short name, not the canonical one; subclasses append their location suffix to
		// it.
		return baseRegister.getName().getName();
	}
}
