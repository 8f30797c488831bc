package com.belbelio.debug.cli;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * The {@code CommandLineException} should be thrown in 
 * response to a problem with the command-line arguments
 * provided by the user.
 */
public class CommandLineException extends DebugException {

    /**
     * Constructs a new {@code CommandLineException}
     * with formatted message and cause.
     * 
     * @param message Format Error message.
     * @param cause Cause of the exception.
     */
    public CommandLineException(IFormattedMessage message, Throwable cause) {
        // A Messages constant can be passed directly when its text needs no arguments. Use its
        // format(...) to supply arguments and pick one of the IFormattedMessage constructors.
        super(message, cause);
    }

    /**
     * Constructs a new {@code CommandLineException}
     * with formatted message.
     * 
     * @param message Error message.
     */
    public CommandLineException(IFormattedMessage message) {
        super(message);
    }

    /**
     * Constructs a new {@code CommandLineException}
     * with {@link IMessage} and cause.
     * 
     * @param message Error message.
     * @param cause Cause of the exception.
     */
    public CommandLineException(IMessage message, Throwable cause) {
        // The cause is passed on unchanged so the original failure stays attached to the
        // command-line error.
        super(message, cause);
    }

    /**
     * Constructs a new {@code CommandLineException}
     * with {@link IMessage}.
     * 
     * @param message Error message.
     */
    public CommandLineException(IMessage message) {
        super(message);
    }

}
