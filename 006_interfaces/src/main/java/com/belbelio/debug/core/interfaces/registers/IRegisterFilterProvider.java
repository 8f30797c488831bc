package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * This interface provides a filter for register read operations, allowing individual panes to configure the values they want to show to the
 * user.
 * <p>
 * This interface provides an extension mechanism to allow filtering of register data for specific context, for example, filtering
 * based on the current context being user or secure operation.
 * </p>
 * 
 */
public interface IRegisterFilterProvider
{
    /**
     * Get the filter for the specific register the model requested.
     * 
     * @param reg
     *            the register to get a filter for.
     * @return the filter - if null, the default filter will be used.
     * @throws DebugException
     *             on debugger related errors
     */
    public IRegister providesRegisterFilter(IRegister reg) throws DebugException;
}
