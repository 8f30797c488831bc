package com.belbelio.debug.flashprogrammer;

/**
 * Exception used internally by the API which allows us to wrap different exceptions.
 */
public class FlashProgrammerRuntimeException extends FlashProgrammerException {

    /**
     * Construct an exception to communicate exceptional conditions from a foreign entity
     * 
     * @param message the message describing the exception
     */
    public FlashProgrammerRuntimeException(String message) {
        // Despite its name this is a checked exception, since it extends FlashProgrammerException;
        // the text is passed through GENERIC_EXCEPTION formatting rather than used as given.
        super(Messages.GENERIC_EXCEPTION.format(message));
    }
    

    /**
     * Construct an exception to communicate exceptional conditions from a foreign entity
     * 
     * @param message the message describing the exception
     * @param cause  the previous exception
     */
    public FlashProgrammerRuntimeException(String message, Throwable cause) {
        super(Messages.GENERIC_EXCEPTION.format(message), cause);
    }
}
