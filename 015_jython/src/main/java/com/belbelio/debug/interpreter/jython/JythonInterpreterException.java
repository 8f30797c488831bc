/*
 * Exception for errors reported by the Jython interpreter, kept apart from InternalJythonException
 * although both extend DebugException. Each constructor forwards an IMessage or IFormattedMessage,
 * optionally with a cause, unchanged to the superclass constructor.
 */
package com.belbelio.debug.interpreter.jython;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * <p>An exception thrown by the Jython interpreter.</p>
 */
public class JythonInterpreterException extends DebugException
{

    public JythonInterpreterException(IFormattedMessage message, Throwable cause)
    {
        super(message, cause);
    }

    public JythonInterpreterException(IFormattedMessage message)
    {
        super(message);
    }

    public JythonInterpreterException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }

    public JythonInterpreterException(IMessage message)
    {
        super(message);
    }

}
