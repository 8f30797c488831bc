package com.belbelio.debug.trace.events.bytes;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

/**
 * Two-way iteration over trace bytes. Positions and size are approximate, in bytes, and any step
 * can throw on a failed read.
 */
public interface TraceByteIterator {
    public boolean hasNext() throws DTSLException, TraceDecodeBufferException;

    public byte next() throws DTSLException, TraceDecodeBufferException;

    public boolean hasPrevious() throws DTSLException, TraceDecodeBufferException;

    public byte previous() throws DTSLException, TraceDecodeBufferException;

    /**
     * @return the approximate position of the iterator in the buffer, in bytes
     */
    public long approxBufferPosition();

    /**
     *
     * @return the approximate size of the buffer being iterated over, in bytes
     */
    public long approxBufferSize();
}
