package com.belbelio.debug;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * This exception is related to problems found while connecting to the debug
 * agent.
 * 
 */
public class DeviceInitializationException extends DebugException {

    /**
     * Serial version unique identifier. 
     */
    private static final long serialVersionUID = 5530887142429292955L;

    /**
     * Each constructor passes its arguments straight to DebugException. Both the IFormattedMessage
     * and IMessage forms can be thrown with or without a cause.
     */
    public DeviceInitializationException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    public DeviceInitializationException(IFormattedMessage message) {
        super(message);
    }

    public DeviceInitializationException(IMessage message, Throwable cause) {
        super(message, cause);
    }

    public DeviceInitializationException(IMessage message) {
        super(message);
    }
}
