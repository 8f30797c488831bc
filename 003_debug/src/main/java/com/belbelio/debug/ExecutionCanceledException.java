/*
 * Signals that a debug execution was cancelled: a DebugException whose message is either a fixed
 * engine message or one the caller supplies, with an optional cause handed to the superclass.
 */
package com.belbelio.debug;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Thrown when the execution has been cancelled
 *
 */
public class ExecutionCanceledException extends DebugException {
    /**
     * Serial uid
     */
    private static final long serialVersionUID = 5133564033089543064L;

    /**
     * The no-argument form always uses the engine's EXECUTION_CANCELED message, so a caller need
     * not build one.
     */
    public ExecutionCanceledException() {
        super(Messages.EXECUTION_CANCELED);
    }

    public ExecutionCanceledException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    public ExecutionCanceledException(IFormattedMessage message) {
        super(message);
    }

    public ExecutionCanceledException(IMessage message, Throwable cause) {
        super(message, cause);
    }

    public ExecutionCanceledException(IMessage message) {
        super(message);
    }
}
