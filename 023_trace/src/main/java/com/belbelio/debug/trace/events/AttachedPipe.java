package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.trace.events.bytes.LocatedByte;
import com.belbelio.debug.trace.events.bytes.SourceStreamIterator;

/**
 * A pipeline usage where the pipeline is attached to a source stream iterator,
 * and can be traversed by feeding one value at a time.
 */
public class AttachedPipe {
    SourceStreamIterator m_iter;
    private Pipe<LocatedByte> m_pipe;
    public AttachedPipe(SourceStreamIterator iter, Pipe<LocatedByte> pipe)
        throws DTSLException, TraceDecodeBufferException {
        m_iter = iter;
        m_pipe = pipe;
        // The pipe is started only when the iterator is at the beginning. Attaching mid-stream
        // assumes the pipe was already started.
        if (!m_iter.hasPrevious())
            pipe.start();
    }
    /**
     * Precondition: the iterator has a next element. The end signal follows the last byte in the
     * same call.
     */
    public void advance()
        throws DTSLException, TraceDecodeBufferException {
        // The position is read before next(), so each byte is tagged with the position it was read
        // from.
        long pos = m_iter.approxBufferPosition();
        m_pipe.accept(new LocatedByte(m_iter.next(), pos));
        if (!m_iter.hasNext())
            m_pipe.end();
    }
}
