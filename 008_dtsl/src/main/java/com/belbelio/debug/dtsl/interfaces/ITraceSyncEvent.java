package com.belbelio.debug.dtsl.interfaces;

/**
 * Interface for a trace sync event. Just contains a timestamp for now.
 *
 */
public interface ITraceSyncEvent {
	/**
	 * The only value in a base sync event; detailed events add a device name and a buffer position
	 * hint.
	 */
	long timestamp();
}
