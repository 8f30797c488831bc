package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * sendEventAndWait differs from sendEvent only by not returning until the event has been
 * dispatched.
 */
@DefaultAnnotation(NonNull.class)
public interface IEventSource
{
	/**
	 * Send an event to the event manager.
	 *
	 * @param event
	 * @throws DebugException
	 */
	void sendEvent(IEvent event) throws DebugException;

	/**
	 * Send an event to the event manager and wait for it to be dispatched.
	 *
	 * @param event
	 * @throws DebugException
	 */
	void sendEventAndWait(IEvent event) throws DebugException;
}
