/*
 * Gives property-container failures their own DebugException subtype; each constructor passes a
 * formatted or plain message, optionally with a cause, straight to the DebugException constructor.
 */
package com.belbelio.debug.core.interfaces.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Exceptions related to {@link IProperties}
 */
public class PropertyException extends DebugException {

    /**
     * A fixed serial version keeps serialized instances readable as long as it stays unchanged.
     */
    private static final long serialVersionUID = -7966029935998748002L;

    public PropertyException(IFormattedMessage message) {
        super(message);
    }

    public PropertyException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    public PropertyException(IMessage message) {
        super(message);
    }

    public PropertyException(IMessage message, Throwable cause) {
        super(message, cause);
    }
}
