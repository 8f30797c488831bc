/*
 * Represents a register whose value is unchanged from the previous frame. The constructor looks up
 * the register of the same name in that frame once. Value reads, writes, location and address then
 * all forward to it, so a chain of unchanged frames resolves frame by frame. Name, size, fields
 * and properties still come from the base register.
 */
package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Stack register for registers which have not been modified in the previous stack frame.
 */
public class SameValueStackRegister extends AbstractStackRegister
{
	/** The register that this stack register references in the previous stack frame. */
	private final IRegister register;

	/**
	 * A DebugException from the lookup propagates, so construction fails rather than leaving a
	 * register without a target.
	 */
	SameValueStackRegister(IRegister baseRegister, IStackFrame previousStackFrame) throws DebugException
	{
		super(baseRegister);
		// getName() depends on the base register set by super(), so the lookup must follow the
		// super call; it runs once and is reused for every later access.
		this.register = previousStackFrame.findRegister(getName());
	}

	public boolean registerIsSaved()
	{
		return true;
	}

	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		// Reads come straight from the previous frame's register, which may itself forward
		// further.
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
		// A write here changes the previous frame's register, not a copy.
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
		// The location text is that of the previous frame's register.
		return register.registerLocation();
	}
	
	@Override
	public IAddress registerAddress() throws DebugException
	{
		return register.registerAddress();
	}

	@Override
	public String toString()
	{
		// Marks the relation only; it does not name the previous frame's register.
		return super.toString() + "=SameValue"; //$NON-NLS-1$
	}
}
