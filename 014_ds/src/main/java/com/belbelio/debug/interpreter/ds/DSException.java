/*
 * Interpreter-level exception for DS commands; its four constructors take a formatted or a plain
 * message, each with or without a cause, and pass them unchanged to InterpreterException.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.interpreters.InterpreterException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class DSException extends InterpreterException
{

    public DSException(final IFormattedMessage message, final Throwable cause)
    {
        super(message, cause);
    }

    public DSException(final IFormattedMessage message)
    {
        super(message);
    }

    public DSException(final IMessage message, final Throwable cause)
    {
        super(message, cause);
    }

    public DSException(final IMessage message)
    {
        super(message);
    }
}
