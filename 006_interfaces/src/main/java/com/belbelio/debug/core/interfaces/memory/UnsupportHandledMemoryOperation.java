/*
 * A MemoryException subtype that lets callers catch this memory-operation failure separately; its
 * four constructors pass a plain or formatted message, with or without a cause, unchanged to the
 * superclass.
 */
package com.belbelio.debug.core.interfaces.memory;

import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class UnsupportHandledMemoryOperation extends MemoryException
{
    public UnsupportHandledMemoryOperation(IFormattedMessage message, Throwable cause)
    {
        super(message, cause);
    }

    public UnsupportHandledMemoryOperation(IFormattedMessage message)
    {
        super(message);
    }

    public UnsupportHandledMemoryOperation(IMessage message, Throwable cause)
    {
        super(message, cause);
    }

    public UnsupportHandledMemoryOperation(IMessage message)
    {
        super(message);
    }

}
