package com.belbelio.debug.interpreter.ds.commands.external;

/**
 * Allows an external tool to return errors from a command
 */
public class ExternalException extends Exception {

    /**
     * The parent is kept as the cause, so it stays in the chain when ExternalCommandHandle wraps
     * this exception in a DSException.
     */
    public ExternalException(String message, Throwable parent) {
        super(message, parent);
    }

    public ExternalException(String message) {
        super(message);
    }
}
