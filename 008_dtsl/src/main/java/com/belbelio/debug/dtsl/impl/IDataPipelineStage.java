package com.belbelio.debug.dtsl.impl;

import java.util.Map;

/**
 * A stage in a trace data chain. Data moves forward through push, and consume keeps byte counts in
 * step when a stage drops bytes.
 */
public interface IDataPipelineStage {

    void push(byte b);
    void push(byte[] buf);
    void push(int offset, int count, byte[] buf);

    /**
     * Consume up to 'count' received bytes at the head of the pipeline. This is
     * needed to match the number of bytes actually processed, especially where
     * stages are discarding bytes.
     *
     * @param count  number of bytes to consume
     */
    void consume(int count);

    /**
     * This method is called to flush the pipeline to ensure that all data is output.
     */
    void flush();

    /**
     * Get current counter values for this stage if they contain anything useful.
     */
    Map<String,Long> collectCounterValues();
}
