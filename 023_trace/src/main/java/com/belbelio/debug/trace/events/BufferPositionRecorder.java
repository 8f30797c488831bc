package com.belbelio.debug.trace.events;

import com.belbelio.debug.trace.events.bytes.LocatedByte;

/**
 * Pipe element for recording the buffer position for each element that passes through it.
 */
public class BufferPositionRecorder extends AbstractPipe<LocatedByte, Byte> {
    
    private IBufferPositionClient m_bpc;

    /**
     * @param sink Element where to forward bytes.
     * @param bpc Interface where to report buffer position.
     */
    public BufferPositionRecorder(Pipe<Byte> sink,
            IBufferPositionClient bpc) {
        super(sink);
        m_bpc = bpc;
    }

    @Override protected void processStart() { /* nothing */ }
    @Override protected void processEnd() { /* nothing */ }

    /**
     * The position is reported before the byte is forwarded, so downstream stages see the client
     * already updated for the current byte. Only the plain value goes on.
     */
    @Override protected void processItem(LocatedByte lb) {
        m_bpc.tellApproximateBufferPosition(lb.m_approx_buffer_pos);
        m_sink.accept(lb.m_value);
    }

}
