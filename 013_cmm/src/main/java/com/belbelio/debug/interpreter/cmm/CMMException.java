package com.belbelio.debug.interpreter.cmm;

import com.belbelio.debug.interpreters.InterpreterException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Thrown to indicate that the CMM interpreter has encountered an error.
 */
public class CMMException extends InterpreterException
{
    /**
     * CMMException constructor.
     *
     * @param message in {@link com.belbelio.text.IFormattedMessage} format.
     * @param cause the throwable that caused this {@link CMMException} to be thrown instead.
     */
    public CMMException(final IFormattedMessage message, final Throwable cause)
    {
        // Both the cause and the message are passed unchanged to InterpreterException, so the
        // original failure stays chained.
        super(message, cause);
    }

    /**
     * CMMException constructor.
     *
     * @param message in {@link com.belbelio.text.IFormattedMessage} format.
     */
    public CMMException(final IFormattedMessage message)
    {
        super(message);
    }

    /**
     * CMMException constructor.
     *
     * @param message An {@link com.belbelio.text.IMessage} describing the error.
     * @param cause the throwable that caused this {@link CMMException} to be thrown instead.
     */
    public CMMException(final IMessage message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * CMMException constructor.
     *
     * @param message An {@link com.belbelio.text.IMessage} describing the error.
     */
    public CMMException(final IMessage message)
    {
        // Use this form when there is no underlying throwable to chain.
        super(message);
    }
}
