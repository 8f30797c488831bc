package com.belbelio.debug.core.interfaces.events;

/**
 * Exposes the event class it observes, the same kind of class that addEventObserver takes.
 */
public interface ISingleEventObserver<T extends IEvent> extends IEventObserver<T>
{
	/**
	 * Gets the observed event class.
	 *
	 * @return the observed event class.
	 */
	Class<T> getEventClass();
}
