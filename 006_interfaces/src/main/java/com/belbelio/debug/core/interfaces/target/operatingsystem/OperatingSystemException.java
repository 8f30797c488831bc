package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * OperatingSystemException extends on {@link DebugException} and makes custom
 * messages for the operating system support.
 */
public class OperatingSystemException extends DebugException {
    /**
     * Construction of a {@link OperatingSystemException} parent
     *
     * @param message
     */
    public OperatingSystemException(IFormattedMessage message) {
        // The constructors pass through to DebugException with formatted or plain messages, with
        // or without a cause, so OS errors are caught by any DebugException handler.
        super(message);
    }

    /**
     * Construction of a {@link OperatingSystemException} parent
     *
     * @param message
     * @param cause
     */
    public OperatingSystemException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Construction of a {@link OperatingSystemException} parent
     *
     * @param message
     * @param cause
     */
    public OperatingSystemException(IMessage message, Throwable cause) {
        // Use the cause variants to keep the underlying failure attached.
        super(message, cause);
    }

    /**
     * Construction of a {@link OperatingSystemException} parent
     *
     * @param message
     */
    public OperatingSystemException(IMessage message) {
        super(message);
    }
}
