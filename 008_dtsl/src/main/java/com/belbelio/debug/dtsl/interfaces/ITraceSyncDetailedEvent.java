package com.belbelio.debug.dtsl.interfaces;

/**
 * Interface for a trace sync event that contains more info (location and "version" of sync event)
 *
 */
public interface ITraceSyncDetailedEvent extends ITraceSyncEvent {
	
	/**
	 * @return the unique device name string for the trace source
	 */
	String  deviceName();
	
	
	/**
	 * @return the approximate buffer offset of trace where the sync event occurred.
	 * 	An approximate offset of -1 means the offset is unknown.
	 */
	long    bufferPositionHint();

}
