/*
 * DebugException subclass whose isReportable override always answers true; its one constructor
 * takes both a formatted message and a cause.
 */
package com.belbelio.debug.core.interfaces.engine;

import com.belbelio.text.IFormattedMessage;

/**
 * A debug exception that is reportable.
 *
 */
public class ReportableDebugException extends DebugException
{

    public ReportableDebugException(IFormattedMessage formattedMessage, Throwable cause)
    {
        super(formattedMessage, cause);
    }

    /**
     * @return true
     */
    @Override
    public boolean isReportable()
    {
        return true;
    }

}
