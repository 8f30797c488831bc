package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;

/**
 * Implementation of ITraceBufferStatusEvent
 */
public class TraceProgressStatusEvent implements ITraceBufferStatusEvent {
	
    private long lastBlockWritten;
    private long totalBufferSize;
    private int blockSize;
    private boolean wrapped;
    private boolean full;
    private boolean triggered;

    protected TraceProgressStatusEvent(
    		long blocksWritten,
    		long totalBufferBlocks, 
    		int blockSize, 
    		boolean wrapped, 
    		boolean full, 
    		boolean triggered) {
    	
    	lastBlockWritten = blocksWritten;
    	this.blockSize = blockSize;
    	// The total is in bytes. For example, 256 blocks of 1024 bytes gives 262144. The product
    	// is computed as a long because totalBufferBlocks is long.
    	this.totalBufferSize =  totalBufferBlocks * blockSize;
    	this.wrapped = wrapped;
    	this.full = full;
    	this.triggered = triggered;
    }

    /**
     * A zero size returns 0 so there is no division by zero. Multiplying by 100 before dividing
     * keeps precision. For example, 64 blocks of 1024 bytes in 262144 gives 25, and the result is
     * truncated.
     */
    public int percentageUsed() {
    	if (totalBufferSize == 0) 
    		return 0; 
    	else
    		return (int)(lastBlockWritten * blockSize * 100 / totalBufferSize);
    }
    
    /**
     * @return The block number that has just been written
     */
    public long currentWriteBlock() {
    	return lastBlockWritten;
    }
    
    /**
     * Number of initialised bytes in the buffer
     * (only reliable when isWrapped() returns <code>false</code>)
     */
    @Override
    public long currentBytesStored() {
    	return (lastBlockWritten * blockSize);
    }
	
	public int blockSize() {
		return blockSize;	
	}

    @Override
    public boolean isWrapped() {
    	return wrapped;
    }
  
    /**
     * Returns true if all block numbers have been used, even if the write pointer hasn't wrapped the buffer
     */
    public boolean isFull() {
    	return full;
    }
    
    /**
     * Whether a trace trigger point has been hit
     */
    public boolean hasTriggered() {
    	return triggered;
    }
    
    @Override
    public String toString() {
    	return percentageUsed() +"% (" + currentBytesStored() + " / "+ totalBufferSize +"), wrapped=" +wrapped + ", full="+full +", triggered=" +triggered;
    }

}
