package com.belbelio.debug.dtsl;

/**
 * Components and/or Processors that wish to generate events into a trace capture interface should implement this interface.
 * This Interface is so that the framework can notify the trace component about the existence of other synchronizing trace components.
 * This would be useful to connect up traces of different domains that operate at similarly managed clock rates eg.
 * CPU Cluster - uncore waymonitor.
 */
public interface ITraceSyncObserver 
{
	/**
	 * The notify method will be called when an observed object receives an event in the simulation domain.
	 * @param event the event details
	 */
	void notify(ITraceSyncEvent event);
	
	/**
	 * The observer name, ie. the accessor name.
	 * @return the accessor name.
	 */
	String getName();
}
