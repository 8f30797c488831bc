package com.belbelio.debug.os.mqx.tadManager;

/**
 * Exception for TAD parsing errors.
 */
public class TadParseException extends Exception {
	/** The string of line causing the exception. */
	private final String line;

	public TadParseException(final Throwable cause) {
		super(cause);
		line = null;
	}

	/**
	 * line holds the offending input line. It is null when a constructor without it is used.
	 */
	public TadParseException(final Throwable cause, final String line) {
		super(cause);
		this.line = line;
	}

	public TadParseException(final String message) {
		super(message);
		line = null;
	}

	public TadParseException(final String message, final String line) {
		super(message);
		this.line = line;
	}
	
	/**
	 * Null when no line was supplied.
	 */
	public String getLine() {
		return line;
	}
}
