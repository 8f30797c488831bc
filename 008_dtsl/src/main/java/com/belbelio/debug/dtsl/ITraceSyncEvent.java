package com.belbelio.debug.dtsl;

/**
 * This is the global overview of an event,for fully detailed information perform a cast to ITraceSyncDetailedEvent
 */
public interface ITraceSyncEvent {

	/**
	 * The overall simulation (or virtual) timestamp for when this event is requested to be executed.
	 */
	long timestamp();
	
}
