package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * The interface to get register state as a string, and update state from a string.
 * <p>
 * IRegisterFormatter instances can be associated with register instances through the {@link RegisterProperties#FORMATTER} property.
 * </p>
 */
public interface IRegisterFormatter
{
    /**
     * Return the current value of the register to display as a string.
     *
     * @param register
     *            the IRegister for this formatter.
     * @param connection
     *            the connection to read the value from.
     * @param context
     *            the context in which to format the value of this register.
     * @return the formatted string.
     * @exception DebugException
     */
    public String formatRegister(IRegister register, IConnection connection, IExecutionContext context) throws DebugException;

    /**
     * Evaluate the string to obtain a new value of the register.
     * <p>
     * <em>The text should be valid, there is no validation done.</em>
     * </p>
     *
     * @param prevData
     *            the previous value of the register.
     * @param text
     *            the text to use for the update.
     * @return the value.
     * @exception DebugException
     */
    public byte[] evaluateString(byte[] prevData, String text) throws DebugException;
}
