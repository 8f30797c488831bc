package com.belbelio.debug.core.interfaces.engine;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Indicates that a {@link OutOfMemoryError} has occurred.
 *
 */
public class OutOfMemoryException extends ReportableDebugException
{
    /**
     * The original error is kept as the cause, so its stack trace is not lost.
     */
    public OutOfMemoryException(OutOfMemoryError oom)
    {
        super(Messages.OUT_OF_MEMORY_ERROR.format(), oom);        
    }
}
