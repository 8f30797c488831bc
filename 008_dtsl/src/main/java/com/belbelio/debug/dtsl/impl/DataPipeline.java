package com.belbelio.debug.dtsl.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a single data pipeline from input to one or more output sinks.
 * It aggregates complex pipelines (i.e. multiple stages) into an easy to use interface.
 */
public class DataPipeline
{
    /**
     * While this is null, push and flush do nothing and data is dropped without notice.
     */
    private IDataPipelineStage start;

    /**
     * Construct a pipeline describing the "analysis range" (start address and size)
     * along with a number of stages that may be optionally added along the way.
     */
    public DataPipeline(long readStart, long readSize)
    {
        this.readStart = readStart;
        this.readSize = readSize;
    }

    public DataPipeline()
    {
        // Defaults are start 0 and size -1. This class only stores them and never interprets them.
        this(0L, -1L);
    }

    public long getReadStart()
    {
        return this.readStart;
    }

    public long getReadSize()
    {
        return this.readSize;
    }

    public Map<Integer, DataSink> getSinks()
    {
        // The map is returned as is, so changes by the caller change this pipeline's sinks.
        return this.dataSinks;
    }

    public void setSinks(Map<Integer, DataSink> sinks)
    {
        this.dataSinks = sinks;
    }

    /**
     * This function must be called to configure the start of the pipeline.
     *
     * @param stage The starting point that data will be pushed to.
     */
    public void setStart(IDataPipelineStage stage)
    {
        // Must be called before pushing, otherwise all pushed data is discarded.
        this.start = stage;
    }

    /**
     * This function is used to push a byte array of data into the pipeline.
     *
     * @param data The data to push to the pipeline
     */
    public void push(byte[] data)
    {
        if (this.start != null)
        {
            // Push an array of content into the start of the pipeline
            this.start.push(data);
        }
    }

    /**
     * This function is used to push a byte array of data into the pipeline.
     *
     * @param data The data to push to the pipeline
     * @param pos The byte position to start at
     * @param len The number of bytes to pass to the pipeline
     */
    public void push(byte[] data, int pos, int len)
    {
        if (this.start != null)
        {
            // Push an array of content into the start of the pipeline
            this.start.push(pos, len, data);
        }
    }

    /**
     * This function can be called to force the pipeline to output any buffered/in-hand data to the sinks.
     */
    public void flush()
    {
        if (this.start != null)
        {
            this.start.flush();
        }
    }

    private Map<Integer, DataSink> dataSinks = new HashMap<Integer, DataSink>();

    private final long readStart; //!< The address from which the analysis buffer should be read.

    private final long readSize; //!< The size of the analysis buffer range.
}
