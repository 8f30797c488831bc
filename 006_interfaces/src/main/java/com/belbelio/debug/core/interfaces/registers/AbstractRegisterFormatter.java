package com.belbelio.debug.core.interfaces.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Base implementation of the register formatter interface. Evaluating a string is unsupported unless a subclass overrides it.
 *
 */
public abstract class AbstractRegisterFormatter implements IRegisterFormatter
{
    @Override
    public byte[] evaluateString(byte[] value, String text) throws DebugException
    {
        // This is unchecked and is not a DebugException, so the throws clause does not warn
        // callers of it.
        throw new UnsupportedOperationException();
    }
}
