package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.interfaces.engine.ReportableDebugException;
import com.belbelio.text.IFormattedMessage;

/**
 * Exception used when a SharedLibraryLoadException has occurred
 *
 */
public class SharedLibraryLoadException extends ReportableDebugException
{
    /**
     * Construct a new SharedLibraryLoadException
     * @param message A message describing the exception
     * @param cause The cause of this exception, may be <code>null</code>.
     */
    public SharedLibraryLoadException(IFormattedMessage message, Throwable cause)
    {
        // This only forwards to the superclass. The type adds no state, so callers can catch it
        // apart from other reportable errors.
        super(message, cause);
    }
}
