/*
 * Exception for internal failures of the Jython interpreter layer, such as ConnectionHolder having
 * no connection yet. Each constructor passes a plain or formatted message, with or without a
 * cause, unchanged to DebugException.
 */
package com.belbelio.debug.interpreter.jython;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class InternalJythonException extends DebugException
{

    public InternalJythonException(IFormattedMessage message, Throwable cause)
    {
        super(message, cause);
    }

    public InternalJythonException(IFormattedMessage message)
    {
        super(message);
    }

    public InternalJythonException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }

    public InternalJythonException(IMessage message)
    {
        super(message);
    }

}
