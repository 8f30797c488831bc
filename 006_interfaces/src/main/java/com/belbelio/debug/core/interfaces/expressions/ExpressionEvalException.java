package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * A specific debug exception for expression evaluation failing.
 */
public class ExpressionEvalException extends DebugException {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds. Change it only
     * when the serialized form changes on purpose.
     */
    private static final long serialVersionUID = 1854646772908511782L;

    /**
     * Create an instance with a formatted message.
     *
     * @param message formatted message
     */
    public ExpressionEvalException(IFormattedMessage message) {
        // Each constructor forwards to DebugException unchanged, so catching this type separates
        // evaluation failures from other debug errors without changing the message or cause.
        super(message);
    }

    /**
     * Create an instance with a formatted message and a custom cause (exception).
     *
     * @param message formatted message
     * @param cause   exception
     */
    public ExpressionEvalException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create an instance with a message
     *
     * @param message message
     */
    public ExpressionEvalException(IMessage message) {
        super(message);
    }

    /**
     * Create an instance with a message and a custom cause (exception).
     *
     * @param message message
     * @param cause   exception
     */
    public ExpressionEvalException(IMessage message, Throwable cause) {
        super(message, cause);
    }
}
