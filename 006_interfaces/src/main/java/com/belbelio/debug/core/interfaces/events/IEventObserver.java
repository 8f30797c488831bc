package com.belbelio.debug.core.interfaces.events;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * An observer returns nothing and declares no checked exception, so unlike a filter or handler it
 * cannot replace, drop or report handling of an event.
 */
@DefaultAnnotation(NonNull.class)
public interface IEventObserver<T extends IEvent>
{
    /**
     * Observe an event.
     *
     * @param event the event to be observed.
     */
    void observeEvent(T event);
}
