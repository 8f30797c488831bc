package com.belbelio.debug.dtsl;

import com.belbelio.rddi.RDDI_Event;

/**
 * Interface for getting asynchronous debug and trace events
 * <p>
 */
public interface IDebugObserver
{
	/**
	 * Process a debug or trace event.
	 * @param event The event to process.
	 */
    void processEvent(RDDI_Event event);
}
