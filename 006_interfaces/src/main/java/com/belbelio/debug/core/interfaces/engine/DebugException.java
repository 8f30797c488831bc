package com.belbelio.debug.core.interfaces.engine;

import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Parameters and returns in this class are treated as non-null by FindBugs unless marked
 * otherwise.
 */
@DefaultAnnotation(NonNull.class)
public class DebugException extends FormattedException
{
    /**
     * There are two constructor pairs, for formatted and plain messages, each with an optional
     * cause.
     */
    public DebugException(IFormattedMessage formattedMessage)
    {
        super(formattedMessage);
    }

    public DebugException(IFormattedMessage formattedMessage, Throwable cause)
    {
        super(formattedMessage, cause);
    }

    public DebugException(IMessage formattedMessage)
    {
        super(formattedMessage);
    }

    public DebugException(IMessage formattedMessage, Throwable cause)
    {
        super(formattedMessage, cause);
    }    
}
