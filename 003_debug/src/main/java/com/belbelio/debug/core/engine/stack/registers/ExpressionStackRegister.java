/*
 * Stands in for a register whose saved location is described by a stack expression. Nothing about
 * the frame or the expression is kept. Every value read or write throws RegisterException with
 * DWARF_REGISTER_NOT_SUPPORTED. Only the inherited description methods, the "expression" location
 * label, a null address and toString return normally, so callers reading values must handle
 * RegisterException.
 */
package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Stack-relative expression stack register to be used in various unwinding methods.
 */
public class ExpressionStackRegister extends AbstractStackRegister
{
	/**
	 * The frame and expression arguments are accepted but discarded; only the base register is
	 * stored.
	 */
	ExpressionStackRegister(IRegister baseRegister, IStackFrame stackFrame, IStackExpression expression)
	{
		super(baseRegister);
		// TODO: Implement stack registers that are relative to the current stack frame
	}

	/**
	 * Reports saved even though no value can be read from it.
	 */
	public boolean registerIsSaved()
	{
		return true;
	}

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		// All four accessors throw the same exception, whatever the execution context or value.
		throw new RegisterException(Messages.DWARF_REGISTER_NOT_SUPPORTED);
	}

	@Override
	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException
	{
		throw new RegisterException(Messages.DWARF_REGISTER_NOT_SUPPORTED);
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
	{
		throw new RegisterException(Messages.DWARF_REGISTER_NOT_SUPPORTED);
	}

	@Override
	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException
	{
		throw new RegisterException(Messages.DWARF_REGISTER_NOT_SUPPORTED);
	}

	@Override
	public String registerLocation() throws DebugException
	{
		// A fixed label, the same for every register of this kind.
		return "expression"; //$NON-NLS-1$
	}

	@Override
	public IAddress registerAddress() throws DebugException
	{
		// Not a memory location, so no address
		return null;
	}

	@Override
	public String toString()
	{
		// Concatenates the IRegisterName object itself, so the text depends on that type's
		// toString rather than getName().getName() used elsewhere.
		return getName() + " expression"; //$NON-NLS-1$
	}
}
