/*
 * Base for single-event observers of memory writes; it reports MemoryWriteEvent as the event
 * class, leaving handling to subclasses.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.events.ISingleEventObserver;
import com.belbelio.debug.core.interfaces.events.MemoryWriteEvent;

public abstract class AbstractMemoryWriteEventObserver implements ISingleEventObserver<MemoryWriteEvent> {
    
    /**
     * {@inheritDoc}
     */
    public Class<MemoryWriteEvent> getEventClass() {
        return MemoryWriteEvent.class;
    }
    
}
