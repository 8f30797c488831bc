package com.belbelio.debug.dtsl.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for data pipeline stages, counting the bytes received.
 */
public abstract class PipelineStageBase implements IDataPipelineStage {

    public static final String RECEIVED_DATA = "RECEIVED_DATA";
    
    /**
     * Subclasses must call the matching super.push to keep this count, except in an overload that
     * hands on to their own push(start, length, buf), which counts the bytes once. That push
     * counts only length, not the whole array.
     */
    protected long m_ReceivedDataByteCounter = 0;
 
    @Override
    public void push(byte b) {
        m_ReceivedDataByteCounter++;
    }

    @Override
    public void push(byte[] buf) {
        m_ReceivedDataByteCounter += buf.length;
    }

    @Override
    public void push(int start, int length, byte[] buf) {
        m_ReceivedDataByteCounter += length;
    }

    @Override
    abstract public void consume(int count);

    @Override
    abstract public void flush();
    
    @Override
    public Map<String, Long> collectCounterValues() {
        // A new map is built on each call, so callers may modify it.
        Map<String, Long> values = new HashMap<String, Long>();
        values.put(RECEIVED_DATA, m_ReceivedDataByteCounter);
        return values;
    }
}
