/*
 * Decorates a register so every write through it is reported to the connection's event source,
 * while reads and metadata pass straight to the wrapped register. The long setter trims the value
 * to the register's byte size and goes through the byte array setter, so both write paths share
 * one event rule. That rule skips the event only when the register's properties hold
 * DONT_SEND_WRITE_EVENT set to true.
 */
package com.belbelio.debug.core.engine.registers;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.RegisterWriteEvent;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.registers.AbstractRegister;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;
import java.util.List;

/**
 * Wrapper for {@link IRegister}s that sends register write events when values are written.
 */
public class RegisterWrapper extends AbstractRegister
{
    /**
     * The register that performs all real reads and writes; getInternal exposes it, and writes
     * made on it directly send no event.
     */
    private final IRegister wrapped;
    private final IConnection connection;

    public RegisterWrapper(IConnection connection, IRegister wrapped)
    {
        this.wrapped = wrapped;
        this.connection = connection;
    }

    public IRegister getInternal()
    {
        return wrapped;
    }

    @Override
    public IRegisterName getName()
    {
        return wrapped.getName();
    }

    @Override
    public List<IRegisterField> getFields() throws RegisterNotFoundException
    {
        return wrapped.getFields();
    }

    @Override
    public RegisterProperties getProperties() throws DebugException, RegisterException
    {
        return wrapped.getProperties();
    }

    @Override
    public int getSize() throws RegisterNotFoundException
    {
        return wrapped.getSize();
    }

    @Override
    public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
    {
        return wrapped.getValue(execContext);
    }

    @Override
    public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException
    {
        return wrapped.getValueAsLong(execContext);
    }

    @Override
    public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
    {
        // Defensive copy so later changes to the caller's array do not affect the value being written
        value = Arrays.copyOf(value, value.length);
        try
        {
            wrapped.setValue(execContext, value);

            RegisterProperties props = wrapped.getProperties();
            // An event is skipped only when the property is present and true. A missing property
            // or a false value both send it.
            if(!props.contains(DONT_SEND_WRITE_EVENT) || !props.getProperty(DONT_SEND_WRITE_EVENT))
            {
                connection.getEventSource().sendEvent(new RegisterWriteEvent(connection, execContext, wrapped.getName()));
            }
        }
        catch(DebugException e)
        {
            // Notify even on failure, as the register may have been partially written
            connection.getEventSource().sendEvent(new RegisterWriteEvent(connection, execContext, wrapped.getName()));
            // The exception is rethrown after the event, so callers still see the failure.
            throw e;
        }
    }

    @Override
    public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException
    {
        byte[] bytes = ByteManipulator.bytesFromLong(value);

        // Truncate the byte buffer to the register's size in bytes if it is too large
        int nbBytes = Math.max(getSize() / Byte.SIZE, 1);
        if(nbBytes < bytes.length)
        {
            byte[] trimmed = new byte[nbBytes];
            // Keeps the last nbBytes of the array. For an 8-byte array and a 2-byte register, this
            // copies entries 6 and 7.
            System.arraycopy(bytes, bytes.length - nbBytes, trimmed, 0, nbBytes);
            // Goes through setValue, so the trimmed array is copied again and the same write event
            // rule applies.
            setValue(execContext, trimmed);
        }
        else
        {
            // When the register is as wide as the array or wider, the whole array is written
            // unchanged.
            setValue(execContext, bytes);
        }
    }

    @Override
    public void clearCachedValue(IExecutionContext execContext)
    {
        wrapped.clearCachedValue(execContext);
    }

    @Override
    public String toString()
    {
        return wrapped.toString();
    }

    @Override
    public String registerLocation() throws DebugException
    {
        return wrapped.registerLocation();
    }

    @Override
    public IAddress registerAddress() throws DebugException
    {
        return wrapped.registerAddress();
    }

    /**
     * Property checked on the wrapped register's properties in setValue; true suppresses the write
     * event on success.
     */
    public static final PropertyKey<Boolean> DONT_SEND_WRITE_EVENT = new PropertyKey<Boolean>("DONT_SEND_WRITE_EVENT");
}
