/*
 * A DebugException subtype raised by interpreter code such as checkNoScriptArgumentsGiven; its
 * four constructors just pass a formatted or plain message, optionally with a cause, to
 * DebugException.
 */
package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class InterpreterException extends DebugException {

    public InterpreterException(IFormattedMessage message) {
        super(message);
    }

    public InterpreterException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    public InterpreterException(IMessage message) {
        super(message);
    }

    public InterpreterException(IMessage message, Throwable cause) {
        super(message, cause);
    }

}
