package com.belbelio.debug.core.interfaces.engine;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Indicates that an unexpected exception has occurred, i.e. a "bad thing" type
 * exception
 *
 */
public class UnexpectedException extends ReportableDebugException
{
    /**
     * Only RuntimeException is accepted; the original is kept as the cause for reporting.
     */
    public UnexpectedException(RuntimeException re)
    {
        super(Messages.UNEXPECTED_ERROR.format(), re);        
    }    
}
