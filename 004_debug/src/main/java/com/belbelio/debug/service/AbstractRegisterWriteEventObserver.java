/*
 * Base for single-event observers of register writes; it reports RegisterWriteEvent as the event
 * class, leaving handling to subclasses.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.events.ISingleEventObserver;
import com.belbelio.debug.core.interfaces.events.RegisterWriteEvent;

public abstract class AbstractRegisterWriteEventObserver implements ISingleEventObserver<RegisterWriteEvent> {

    /**
     * {@inheritDoc}
     */
    public Class<RegisterWriteEvent> getEventClass() {
        return RegisterWriteEvent.class;
    }

}
