package com.belbelio.debug.dtsl.impl;

/**
 * This pipeline stage forwards the data pushed to it to the destination in blocks of a fixed
 * record size.
 */
@Deprecated
public class FastModelBlockStripper extends BlockPipelineStage {

    /**
     * Each block is forwarded whole as one record of recordSize bytes.
     */
    final int recordSize;


    public FastModelBlockStripper( IDataPipelineStage dest, int recordSize ) {
        super(dest, recordSize);
        this.recordSize = recordSize;
    }


    @Override
    protected void processBlock( final int offset, final byte[] block ) {
        m_Dest.push(offset,recordSize,block);
    }

}
