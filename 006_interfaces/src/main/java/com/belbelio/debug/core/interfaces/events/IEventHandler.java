package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Returns whether the event was handled; syncExec tells the handler whether the event is to be
 * handled synchronously.
 */
@DefaultAnnotation(NonNull.class)
public interface IEventHandler<T extends IEvent>
{
	/**
	 * Handle an event.
	 *
	 * @param event the event to be handled.
	 * @param syncExec whether the event is to be handled synchronously.
	 * @return whether the event was handled.
	 * @throws DebugException
	 */
	boolean handleEvent(T event, boolean syncExec) throws DebugException;
}
