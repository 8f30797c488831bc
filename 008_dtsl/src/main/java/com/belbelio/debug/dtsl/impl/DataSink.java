package com.belbelio.debug.dtsl.impl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;

/**
 * This pipeline stage aggregates the replicated output from the Data pipeline.
 */
@SuppressFBWarnings("EI_EXPOSE_REP2")
public class DataSink extends PipelineStageBase
{
    /**
     * @param startPos The index of the first value pushed into this sink.
     * @param ignoreBefore Values with an index before this are discarded.
     * @param count The number of values to keep, or 0 or less for no limit.
     * @param buf The array used to store results.
     */
    public DataSink(long startPos, long ignoreBefore, long count, byte[] buf)
    {
        // The caller's array is wrapped, so results land directly in it.
        this(startPos, ignoreBefore, count, ByteBuffer.wrap(buf));
    }

    public DataSink(long startPos, long ignoreBefore, long count, ByteBuffer buf)
    {
        m_CurrentIndex = startPos;
        m_IgnoreBefore = ignoreBefore;
        if (count > 0)
        {
            // Indices in [ignoreBefore, ignoreBefore + count) are kept. Example: 100 and 50 keep
            // indices 100 to 149.
            m_IgnoreAfter = ignoreBefore + count;
        }
        else
        {
            // -1 marks no upper limit. Data then stops only when the buffer is full.
            m_IgnoreAfter = -1;
        }
        m_Buffer = buf;
    }

    /**
     * We copy the raw data directly into the buffer passed as an output buffer.
     */
    @Override
    public void push(byte b)
    {
        super.push(b);
        // If we have not reached our starting byte yet then ignore incoming data
        if (m_CurrentIndex < m_IgnoreBefore)
        {
            // Do nothing
        }
        // If we are stopping after some length of data, then check if we are OK to accept more data
        else if (m_IgnoreAfter <= 0 || m_CurrentIndex < m_IgnoreAfter)
        {
            // We are within the acceptable range for the number of bytes to copy
            if (m_Buffer.remaining() > 0)
            {
                // We have room to store the incoming data
                m_Buffer.put(b);
            }
        }
        // The index advances for every byte, including bytes skipped or dropped because the buffer
        // is full.
        m_CurrentIndex++;
    }

    /**
     * We copy the raw data directly into the buffer passed as an output buffer.
     */
    @Override
    public void push(byte[] buf)
    {
        push(0, buf.length, buf);
    }

    /**
     * We copy the raw data directly into the buffer passed as an output buffer.
     */
    @Override
    public void push(int start, int length, byte[] buf)
    {
        super.push(start, length, buf);
        // We start at the first byte that we are interested in. To ignore data from the
        // start of this chunk we shorten length, move start forward and advance
        // the current index past the ignored bytes
        long bytesToIgnore = Math.min(length, m_IgnoreBefore - m_CurrentIndex);
        if (bytesToIgnore > 0) // We only need to ignore bytes from the start for the first buffer
        {
            length -= bytesToIgnore;
            start += bytesToIgnore;
            m_CurrentIndex += bytesToIgnore;
        }

        // If this buffer, starts in or contains the region that we accept data from
        // copy it but account for a buffer that will only be partial copied
        // If we have some data to copy
        if (length > 0)
        {
            // We are in the region that we want some data from
            int canAccept = m_Buffer.remaining();
            if (m_IgnoreAfter > 0)
            {
                // Limits the copy to whichever is smaller, the buffer space left or the window
                // left.
                canAccept = (int)Math.min(m_IgnoreAfter - m_CurrentIndex, canAccept);
            }
            int acceptedBytes = Math.min(length, canAccept);
            if (acceptedBytes > 0)
            {
                m_Buffer.put(buf, start, acceptedBytes);
            }
            // Advances by the full length even if only part was stored, so the index tracks input
            // position rather than bytes kept.
            m_CurrentIndex += length;
        }
    }

    /**
     * Advances the current index by the consumed count.
     */
    @Override
    public void consume(int count)
    {
        // Make sure all incoming data is accounted for in the consumption amount 
        m_CurrentIndex += count;
    }

    @Override
    public void flush()
    {
        // Nothing is buffered, so nothing to flush
    }

    /**
     * The size of the data buffer.
     *
     * @return The number of bytes currently stored in the buffer.
     */
    public int size()
    {
        // Counts from buffer position 0, so a ByteBuffer passed in already part-filled includes
        // its earlier content.
        return m_Buffer.position();
    }

    /**
     * The trace value index (consume number, not buffer pos) 
     * 
     * @return the index of the next value to be pushed
     */
    public long currentIndex()
    {
        return m_CurrentIndex;
    }
    
    private long m_CurrentIndex;
    private final long m_IgnoreBefore;
    private final long m_IgnoreAfter;
    private final ByteBuffer m_Buffer;
}
