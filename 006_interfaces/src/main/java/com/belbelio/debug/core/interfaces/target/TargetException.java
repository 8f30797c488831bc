package com.belbelio.debug.core.interfaces.target;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * The TargetException class should be extended to create target specific exceptions.
 */
public abstract class TargetException extends DebugException {

    /**
     * Fixed so that instances serialized by one build can still be deserialized by another.
     * Changing it makes earlier serialized exceptions unreadable.
     */
    private static final long serialVersionUID = 7292920060601970399L;

    /**
     * Create a TargetException with a formatted message
     * @param message
     */
    public TargetException(IFormattedMessage message) {
        // Each constructor only forwards to DebugException. This class adds no state of its own.
        super(message);
    }

    /**
     * Create TargetException with a formatted message and cause
     * @param message
     * @param cause
     */
    public TargetException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create TargetException with a message
     * @param message
     */
    public TargetException(IMessage message) {
        super(message);
    }

    /**
     * Create a new TargetException with an IMessage and
     * a specified cause.
     * @param message
     * @param cause
     */
    public TargetException(IMessage message, Throwable cause) {
        super(message, cause);
    }
}
