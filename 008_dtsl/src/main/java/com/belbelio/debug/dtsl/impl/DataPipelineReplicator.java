package com.belbelio.debug.dtsl.impl;

import java.util.HashSet;
import java.util.Set;

/**
 * This pipeline stage accepts data inputs and then forwards them on to one or more output streams.
 */
public class DataPipelineReplicator extends PipelineStageBase
{
    /**
     * Add another output stream destination
     */
    public void addDestination(IDataPipelineStage dest)
    {
        m_dests.add(dest);
    }

    @Override
    public void push(byte b)
    {
        super.push(b);
        for (IDataPipelineStage d : m_dests)
        {
            d.push(b);
        }
    }

    @Override
    public void push(byte[] buf)
    {
        super.push(buf);
        for (IDataPipelineStage d : m_dests)
        {
            d.push(buf);
        }
    }

    @Override
    public void push(int start, int length, byte[] buf)
    {
        // Every destination receives the same array and range, so a destination that writes into
        // buf changes what the others see.
        super.push(start, length, buf);
        for (IDataPipelineStage d : m_dests)
        {
            d.push(start, length, buf);
        }
    }

    /**
     * Propagate the consume index up the pipeline.
     */
    @Override
    public void consume(int count)
    {
        // Consumption is forwarded to all destinations, so their indices stay in step.
        for (IDataPipelineStage d : m_dests)
        {
            d.consume(count);
        }
    }

    @Override
    public void flush()
    {
        for (IDataPipelineStage d : m_dests)
        {
            d.flush();
        }
    }

    /**
     * A HashSet gives no fixed order of delivery across destinations, and adding the same stage
     * twice keeps only one.
     */
    private Set<IDataPipelineStage> m_dests = new HashSet<IDataPipelineStage>();
}
