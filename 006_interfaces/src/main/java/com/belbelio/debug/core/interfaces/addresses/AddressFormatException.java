package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Exception thrown for badly formated addresses.
  */
public class AddressFormatException extends DebugException {

    /**
     * Create an exception with message and cause.
     */
    public AddressFormatException(IFormattedMessage message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create an exception with message
     */
    public AddressFormatException(IFormattedMessage message) {
        // Used with Messages.X.format(...) when the text includes the offending value.
        super(message);
    }

	/**
	 * Exception with message and cause
	 */
	public AddressFormatException(IMessage message, Throwable cause) {
		super(message, cause);
	}

    /**
     * Exception with message
     */
	public AddressFormatException(IMessage message) {
		// Used with a fixed message, as Address64.parseHexOrDecimal does for its format errors.
		super(message);
	}
}
