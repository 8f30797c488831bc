package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Exceptions thrown by symbolic debug operations, the underlying cause may be
 * returned by {@link DebugException#getCause()}.
 * 
 * @see DebugException
 */
public class SymbolException extends DebugException {

	/**
	 * Fixed so that serialized instances stay compatible; change it only when the serialized form
	 * must break.
	 */
	private static final long	serialVersionUID = -4877019772927598119L;

	/**
	 * Constructs a new exception with formatted exception message and format arguments.
	 * 
	 * @param message
	 *            the localizable exception message.
	 */
    public SymbolException(IFormattedMessage message) {
    	// Every constructor only delegates, so message formatting and cause handling come entirely
    	// from DebugException.
    	super(message);
    }

    /**
     * Constructs a new exception with formatted exception message and format arguments and a throwable cause.
     * 
     * @param message
     *            the localizable exception message.
     *            
     * @param cause
     *            the throwable cause which caused this exception
     */
    public SymbolException(IFormattedMessage message, Throwable cause) {
    	super(message, cause);
    }

    /**
     * Constructs a new exception with exception message. This exception message is a simple message without any
     * format arguments.
     * 
     * @param message
     *             this is the string that explains what has happened.
     */
    public SymbolException(IMessage message) {
	    // The IMessage overloads carry plain text with no format arguments, while the
	    // IFormattedMessage ones carry arguments.
	    super (message);
    }

     /**
    * Constructs a new exception with exception message. This exception message is a simple message without any
    * format arguments.
    * 
    * @param message
    *             this is the string that explains what has happened.
    *             
    * @param cause
    *            the throwable cause which caused this exception
    */
    public SymbolException(IMessage message, Throwable cause) {
    	super(message, cause);
    }
}
