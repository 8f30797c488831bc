package com.belbelio.debug.core.interfaces.engine;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Indicates that an unrecoverable error has occurred
 */
public class UnrecoverableException extends ReportableDebugException
{
    /**
     * Takes any Error; the Error is kept as the cause.
     */
    public UnrecoverableException(Error e)
    {
        super(Messages.UNRECOVERABLE_ERROR.format(), e);        
    }    
}
