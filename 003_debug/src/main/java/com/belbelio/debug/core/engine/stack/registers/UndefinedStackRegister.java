/*
 * A register rule for a register whose value cannot be recovered in a stack frame. registerIsSaved
 * reports false, and all four value accessors throw a RegisterException whose message carries the
 * register's canonical name. It reports an empty location and a null address.
 * StackFrameRegisterRules.setUndefinedRegister installs it for a register.
 */
package com.belbelio.debug.core.engine.stack.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;

/**
 * UndefinedStackRegister represents a register whose value is undefined
 * in a stack frame; reading or writing its value fails.
 */
public class UndefinedStackRegister extends AbstractStackRegister
{
    /**
     * Create an UndefinedStackRegister for the given register.
     * 
     * @param baseRegister The base register.
     */
    public UndefinedStackRegister(IRegister baseRegister)
    {
        super(baseRegister);
    }

    public boolean registerIsSaved()
    {
        // The value is not saved anywhere in the frame, so callers must not expect a location for
        // it.
        return false;
    }

    @Override
    public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
    {
        // Every read fails in the same way, so code that walks all registers of a frame has to
        // handle RegisterException for this rule.
        throw new RegisterException(Messages.UNDEFINED_REGISTER_VALUE.format(this.getName().getCanonicalName()));
    }

    @Override
    public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException
    {
        throw new RegisterException(Messages.UNDEFINED_REGISTER_VALUE.format(this.getName().getCanonicalName()));
    }

    @Override
    public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
    {
        // Writes fail too, so an undefined register cannot be given a value through the frame.
        throw new RegisterException(Messages.UNDEFINED_REGISTER_VALUE.format(this.getName().getCanonicalName()));
    }

    @Override
    public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException
    {
        throw new RegisterException(Messages.UNDEFINED_REGISTER_VALUE.format(this.getName().getCanonicalName()));
    }

    @Override
    public String registerLocation() throws DebugException
    {
        // The location is an empty string rather than null, whereas registerAddress below answers
        // null.
        return "";
    }
    
    @Override
    public IAddress registerAddress() throws DebugException
    {
        return null;
    }

    public String toString()
    {
        // String.valueOf keeps a null result from super.toString from throwing; it then prints as
        // "null=Undefined".
        StringBuilder str = new StringBuilder(String.valueOf(super.toString()));
        str.append("=Undefined");
        return str.toString();
    }
}
