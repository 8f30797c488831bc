package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * An exception caused by evaluating a expression in an image to be read.
 * <p>
 * The exception includes the message, why the reader failed.
 * 
 *
 */
public class DwarfException extends ImageReaderException {
	/**
	 * This class extends ImageReaderException, so handlers for image reader errors also catch
	 * DWARF failures.
	 */
	private static final long serialVersionUID = 4599894978067594953L;

	public DwarfException(IMessage message, Throwable cause) {
		super(message, cause);
	}

	public DwarfException(IMessage message) {
		super(message);
	}
	
	
	
	public DwarfException(IFormattedMessage message, Throwable cause) {
		super(message, cause);
	}

	
	public DwarfException(IFormattedMessage message) {
		super(message);
	}

}
