package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This interface represents a register for an execution context and register
 * frame that the register has meaning for. Objects of this type can be
 * obtained from objects supporting the {@link IRegisterContext} interface via
 * one of that interface's methods.
 */
public interface IRegister extends Comparable<IRegister>
{
    /**
     * Get the name of this register.
     * 
     * @return The IRegisterName or null if this register does not have a name.
     * 
     */
    public IRegisterName getName();

    /**
     * Get the size of the register in bits.
     * 
     * @return the size of the register
     * @exception RegisterNotFoundException
     */
    public int getSize() throws RegisterNotFoundException;

    /**
     * Get the current value of this register.
     * 
     * @param context
     *            the requesting context
     * @return register value as an array of bytes.
     * @exception DebugException
     * @exception RegisterException
     */
    public byte[] getValue(@NonNull IExecutionContext context) throws DebugException, RegisterException;

    /**
     * Get the current value of this register.
     * 
     * @param context
     *            the requesting context
     * @return register value as an integer.
     * @exception DebugException
     * @exception RegisterException
     */
    public long getValueAsLong(@NonNull IExecutionContext context) throws DebugException, RegisterException;

    /**
     * Set the value of the register
     * 
     * @param context
     *            the requesting context
     * @param value
     *            the new value of the register (array of bytes).
     * @exception DebugException
     * @exception RegisterException
     */
    public void setValue(@NonNull IExecutionContext context, byte[] value) throws DebugException, RegisterException;

    /**
     * Set the value of the register
     * 
     * @param context
     *            the requesting context
     * @param value
     *            the new value of the register (integer).
     * @exception DebugException
     * @exception RegisterException
     */
    public void setValueAsLong(@NonNull IExecutionContext context, long value) throws DebugException, RegisterException;

    /**
     * Gets a list of the fields of this register. This can be used to determine what is stored in each field of the register.
     * 
     * @return a list of fields - null if there are none.
     * @throws RegisterNotFoundException
     */
    public List<IRegisterField> getFields() throws RegisterNotFoundException;

    /**
     * Get the properties for this register.
     * 
     * @return the properties for this register
     * @exception DebugException
     * @exception RegisterException
     */
    public RegisterProperties getProperties() throws DebugException, RegisterException;

    /**
     * Clear any cached register value.
     * <p>
     * This method is used by the Debugger to clear a cached register value once it has been read from the target (or set).
     * </p>
     * 
     * @param context
     *            the execution context in which to clear the register value
     */
    public void clearCachedValue(@NonNull IExecutionContext context);

    /**
     * Get the register location string, used in Registers view displays.
     * 
     * @exception DebugException
     */
    @Nonnull
    public String registerLocation() throws DebugException;

    /**
     * Get the memory address of the register.
     * 
     * @exception DebugException
     */
    public IAddress registerAddress() throws DebugException;
}
