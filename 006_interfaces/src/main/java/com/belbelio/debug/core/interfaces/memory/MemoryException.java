/*
 * Reports a failed target memory access as a TargetException; each constructor takes a formatted
 * or plain message, with an optional cause, and passes them straight to the superclass.
 */
package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Failure to access target memory.
 */
public class MemoryException extends TargetException
{
    /**
     * Fixed serialization version; the class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;

    public MemoryException(IFormattedMessage message)
    {
        super(message);
    }

    public MemoryException(IFormattedMessage message, Throwable cause)
    {
        super(message, cause);
    }

    public MemoryException(IMessage message)
    {
        super(message);
    }

    public MemoryException(IMessage message, Throwable cause)
    {
        super(message, cause);
    }
}
