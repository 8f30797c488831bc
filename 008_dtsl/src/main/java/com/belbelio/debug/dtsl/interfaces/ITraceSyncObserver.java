package com.belbelio.debug.dtsl.interfaces;

/**
 * Interface for an observer of trace sync events.
 *
 */
public interface ITraceSyncObserver {
	
	/**
	 * Notify the observer of a sync event.
	 * @param event the sync event.
	 */
	void notify(ITraceSyncEvent event);
	
	/**
	 * @return a unique name string for the observer.
	 */
	String getName();

}
