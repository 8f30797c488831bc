package com.belbelio.debug.flashprogrammer;

import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * A flash programmer exception.
 * <p>
 * This is the {@link Throwable} reported by the Flash Programmer.
 * 
 */
public class FlashProgrammerException extends FormattedException
{
    /**
     * Constructs a new instance.
     * 
     * @param msg the error message.
     */
    public FlashProgrammerException(IFormattedMessage msg)
    {
        // Message formatting and localisation are handled by FormattedException.
        super(msg);
    }

    /**
     * Constructs a new instance.
     * 
     * @param formattedMessage the error message.
     * @param cause an error that caused this exception to be thrown.
     */
    public FlashProgrammerException(IFormattedMessage formattedMessage, Throwable cause)
    {
        // Keeps the underlying failure as the cause, as ElfImageReader does when wrapping I/O and
        // format errors.
        super(formattedMessage, cause);
    }

    /**
     * Constructs a new instance.
     * 
     * @param message the error message.
     */
    public FlashProgrammerException(IMessage message)
    {
        // Accepts an unformatted message, for errors that take no arguments.
        super(message);
    }

    /**
     * Constructs a new instance.
     * 
     * @param message the error message.
     * @param cause an error that caused this exception to be thrown.
     */
    public FlashProgrammerException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
