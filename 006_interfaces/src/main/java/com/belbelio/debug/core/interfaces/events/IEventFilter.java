package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * A filter may return a different event from the one it was given; returning null means the event
 * was filtered out.
 */
@DefaultAnnotation(NonNull.class)
public interface IEventFilter<T extends IEvent>
{
	/**
	 * Filter an event.
	 *
	 * @param event the event to be filtered.
	 * @return the (possibly filtered) event, or <code>null</code> if the event was filtered out.
	 * @throws DebugException
	 */
	@Nullable
	T filterEvent(T event) throws DebugException;
}
