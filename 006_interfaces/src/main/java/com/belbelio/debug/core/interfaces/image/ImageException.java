package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * To be thrown by IImageWriter and IImageReader if a problem occurs writing to
 * open an image.
 */
public class ImageException extends DebugException {

    /**
     * Unique serial version UID.
     */
    private static final long serialVersionUID = -3660697980086592816L;

    /**
     * Constructor.
     *
     * @param exceptionMessage A human readable description of the exception
     */
    public ImageException(final IFormattedMessage exceptionMessage) {
        // Each constructor only forwards to the matching DebugException constructor. Message and
        // cause behaviour come entirely from DebugException.
        super(exceptionMessage);
    }

    /**
     * Constructor.
     *
     * @param exceptionMessage A human readable description of the exception
     * @param cause            The original exception that was thrown
     */
    public ImageException(final IFormattedMessage exceptionMessage, final Throwable cause) {
        super(exceptionMessage, cause);
    }

    /**
     * Constructor.
     *
     * @param exceptionMessage A human readable description of the exception
     */
    public ImageException(final IMessage exceptionMessage) {
        // The IMessage overloads accept a message not yet formatted. The IFormattedMessage
        // overloads above take the output of format().
        super(exceptionMessage);
    }

    /**
     * Constructor.
     *
     * @param exceptionMessage A human readable description of the exception
     * @param cause            The original exception that was thrown
     */
    public ImageException(final IMessage exceptionMessage, final Throwable cause) {
        super(exceptionMessage, cause);
    }
}
