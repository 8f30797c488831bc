package com.belbelio.debug.dtsl.impl;

/**
 * This pipeline stage passes the data pushed to it unchanged on to the next stage of the pipeline.
 */
@Deprecated
public class FastModelSyncStripper extends PipelineStageBase {

    private final IDataPipelineStage m_Dest;

    public FastModelSyncStripper( IDataPipelineStage dest ) {
        m_Dest = dest;
    }

    @Override
    public void push( byte b ) {
        // Single bytes and whole arrays go through the ranged push, so m_Dest always receives data
        // through push(start, length, buf).
        push(0, 1, new byte[]{b});
    }

    @Override
    public void push( byte[] buf ) {
        push(0, buf.length, buf);
    }

    @Override
    public void push( int start, int length, byte[] buf ) {
        super.push(start, length, buf);
        m_Dest.push(start, length, buf);
    }

    @Override
    public void consume( int count ) {
        // consume and flush go straight to m_Dest and skip the base class.
        m_Dest.consume(count);
    }

    @Override
    public void flush() {
        m_Dest.flush();
    }

}
