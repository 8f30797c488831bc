package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * A specific debug exception for operations that time out.
 */
public class TimeOutException extends DebugException {
    /**
     * Create an instance with a formatted message.
     *
     * @param message formatted message
     */
    public TimeOutException(IFormattedMessage message) {
        // All four constructors only forward to DebugException, so message text and cause chaining
        // come from the base class. Callers can catch this subtype to tell a timeout apart from
        // other debug failures.
        super(message);
    }

    /**
     * Create an instance with a formatted message and a custom cause (exception).
     *
     * @param message formatted message
     * @param cause   exception
     */
    public TimeOutException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create an instance with a message
     *
     * @param message message
     */
    public TimeOutException(IMessage message) {
        super(message);
    }

    /**
     * Create an instance with a message and a custom cause (exception).
     *
     * @param message message
     * @param cause   exception
     */
    public TimeOutException(IMessage message, Throwable cause) {
        super(message, cause);
    }
}
