/*
 * Callback that receives each event delivered by a notifier or forwarder.
 */
package com.belbelio.debug.dtsl.rddi;

import com.belbelio.rddi.RDDI_Event;

public interface IDebugObserver
{
	void processEvent(RDDI_Event event);
}
