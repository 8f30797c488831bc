/*
 * Static factory with one overload per JythonInterpreterException constructor, so callers can
 * obtain the exception without calling new. Each method forwards its message and optional cause
 * unchanged and returns the new exception rather than throwing it.
 */
package com.belbelio.debug.interpreter.jython;

import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public final class JythonInterpreterExceptionFactory
{
    public static JythonInterpreterException createJythonInterpreterException(IFormattedMessage message)
    {
        return new JythonInterpreterException(message);
    }

    public static JythonInterpreterException createJythonInterpreterException(IFormattedMessage message, Throwable cause)
    {
        return new JythonInterpreterException(message, cause);
    }

    public static JythonInterpreterException createJythonInterpreterException(IMessage message)
    {
        return new JythonInterpreterException(message);
    }

    public static JythonInterpreterException createJythonInterpreterException(IMessage message, Throwable cause)
    {
        return new JythonInterpreterException(message, cause);
    }
}
