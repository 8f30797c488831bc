package com.belbelio.debug.cli;

import com.belbelio.text.IFormattedMessage;

/**
 * Special {@link IExitHandler} class where other interpreters using core have a
 * handler exposed.
 */
public abstract class ExtendedExitHandler implements IExitHandler {

    // Public

    /**
     * This method is called to exit the current interpreter.
     * 
     * @param resultCode the result code to exit with
     * @param message the message which can describe the exit context.
     * @param cause if available this can describe the actual problem in depth.
     */
    public abstract void exit(int resultCode, IFormattedMessage message, Throwable cause);

    /* (non-Javadoc)
     * @see com.belbelio.debug.cli.IExitHandler#exit(int)
     */
    @Override
    public final void exit(int code) {
        // The plain form forwards with no message and no cause, so implementations must accept
        // null for both. It is final so subclasses handle every exit in one place.
        exit(code, null, null);
    }

}
