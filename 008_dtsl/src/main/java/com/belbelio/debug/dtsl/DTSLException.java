package com.belbelio.debug.dtsl;

import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Base class for DTSL exceptions
 */
public class DTSLException extends FormattedException
{
    /**
     * Construct exception using message from an IMessage object
     *
     * @param message Message to add as the exception's text
     */
    public DTSLException(IMessage message)
    {
        super(message);
    }

    /**
     * Construct exception using message from an IFormattedMessage object
     *
     * @param message Message to add as the exception's text
     */
    public DTSLException(IFormattedMessage message)
    {
        super(message);
    }

    /**
     * Construct exception using message from a String
     *
     * @param message Message to add as the exception's text
     */
    public DTSLException(String message)
    {
        // A plain string is passed through Messages.GENERIC_EXCEPTION.format, so it becomes the
        // argument of that message rather than being used directly as the text.
        super(Messages.GENERIC_EXCEPTION.format(message));
    }

    /**
     * Construct exception wrapping a cause
     *
     * @param message Message describing the error
     * @param cause Cause of the error.
     */
    public DTSLException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Construct exception wrapping a cause
     *
     * @param message Message describing the error
     * @param cause Cause of the error.
     */
    public DTSLException(IFormattedMessage message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Construct exception wrapping a message string and a cause.
     *
     * @param message Message describing the error
     * @param cause Cause of the error.
     */
    public DTSLException(String message, Throwable cause)
    {
        // Same wrapping as the single-argument String constructor; the cause is kept alongside it.
        super(Messages.GENERIC_EXCEPTION.format(message), cause);
    }

    /**
     * Work back though DTSL exception 'cause' chain to the actual exception which started it all off.
     *
     **/
    public Throwable getRootCause()
    {
        // Follows getCause() through every link, including causes that are not DTSL exceptions. It
        // returns this when there is no cause.
        Throwable it = this;
        while (it.getCause() != null)
            it = it.getCause();
        return it;
    }
}
