package com.belbelio.debug.extension;

/**
  * A DebugSessionException indicates a problem in the target environment that prevents
  * the debug session from evaluating an expression or symbol.
  */
public class DebugSessionException extends Exception {
    /**
     * Constructs a new DebugSessionException with the given cause.
     * 
     * @param cause the cause of the exception
     */
    public DebugSessionException(Throwable cause) {
        // The detail message becomes the cause's toString(), or null when the cause is null.
        super(cause);
    }

    /**
     * Consructs a new DebugSessionException with the given detail message.
     * 
     * @param message the detail message
     */
    public DebugSessionException(String message) {
        // This leaves the cause null; wrap lower-level failures with the two-argument form so
        // their stack trace is kept.
        super(message);
    }

    /**
     * Constructs a new DebugSessionException with the given detail message and cause.
     * 
     * @param message the detail message
     * @param cause the cause of the exception
     */
    public DebugSessionException(String message, Throwable cause) {
        super(message, cause);
    } 
} // class DebugSessionException
