package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A deferred call; E lets callers catch just that DebugException subtype.
 */
public interface IDebugServiceCall<E extends DebugException, T>
{
    /**
     * Run the function, and return the result;
     * throw exception thrown by the code.
     *
     * @return the result of the method call, if any.
     * @throws E the exception thrown by the code
     */
    T run() throws E;

}
