package com.belbelio.debug.dtsl.interfaces;

/* An interface to encapsulate buffer status information.
 * This is sent to ITraceListeners to report buffer information.  
 */



public interface ITraceBufferStatusEvent extends ITraceGenericStatusEvent  {
	int  percentageUsed();
	long currentWriteBlock(); 
	int	 blockSize();
	/**
	 * Byte count is long while blockSize is int; widen to long before multiplying block counts by
	 * blockSize to avoid int overflow.
	 */
	long currentBytesStored();

	boolean isWrapped();
	boolean isFull();
	boolean hasTriggered();
}
