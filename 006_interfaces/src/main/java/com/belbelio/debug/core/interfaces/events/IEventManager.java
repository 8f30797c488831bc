package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Everything is registered per event class. Only filters take a priority; observers and handlers
 * are added without one. Adding a filter declares no DebugException, but removing one does.
 */
@DefaultAnnotation(NonNull.class)
public interface IEventManager
{
	/**
	 * Adds an event filter for a given event class.
	 *
	 * @param eventClass the event class.
	 * @param filter the event filter.
	 * @param priority the priority of the filter.
	 */
	<E extends IEvent> void addEventFilter(Class<E> eventClass, IEventFilter<? super E> filter, IFilterPriority priority);

	/**
	 * Removes an event filter for a given event class.
	 *
	 * @param eventClass the event class.
	 * @param filter the event filter.
	 */
	<E extends IEvent> void removeEventFilter(Class<E> eventClass, IEventFilter<? super E> filter) throws DebugException;

	/**
	 * Adds an event observer for a given event class.
	 *
	 * @param eventClass the event class.
	 * @param observer the event observer.
	 * @throws DebugException
	 */
	<E extends IEvent> void addEventObserver(Class<E> eventClass, IEventObserver<? super E> observer) throws DebugException;

	/**
	 * Removes an event observer for a given event class.
	 *
	 * @param eventClass the event class.
	 * @param observer the event observer.
	 * @throws DebugException
	 */
	<E extends IEvent> void removeEventObserver(Class<E> eventClass, IEventObserver<? super E> observer) throws DebugException;

	/**
	 * Adds an event handler for a given event class.
	 *
	 * @param eventClass the event class.
	 * @param handler the event handler.
	 * @throws DebugException
	 */
	<E extends IEvent> void addEventHandler(Class<E> eventClass, IEventHandler<? super E> handler) throws DebugException;

	/**
	 * Removes an event handler for a given event class.
	 *
	 * @param eventClass the event class.
	 * @param handler the event handler.
	 * @throws DebugException
	 */
	<E extends IEvent> void removeEventHandler(Class<E> eventClass, IEventHandler<? super E> handler) throws DebugException;

	/**
	 * Joins the event manager thread.
	 *
	 * @throws DebugException
	 */
	void join() throws DebugException;

	/**
	 * Cancels the event manager.
	 */
	void cancel();

	/**
	 * Lets callers check for cancellation, since cancel() itself returns nothing and throws
	 * nothing.
	 */
	boolean isCancelled();

	/**
	 * Takes an event class rather than an event instance, so the wait is for a kind of event, not
	 * a particular one.
	 */
	void waitFor(Class<? extends IEvent> eventClass) throws DebugException;

	/**
	 * Sets the event dispatching mode of the event manager.
	 */
	void setEventsOnly(boolean eventsOnly);
}
