/*
 * Base for single-event observers of execution state changes; it fixes the observed event class,
 * so subclasses only supply the handling.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.ISingleEventObserver;

public abstract class AbstractExecutionStateChangedEvent implements ISingleEventObserver<ExecutionStateChangedEvent> {

    /**
     * {@inheritDoc}
     */
    public Class<ExecutionStateChangedEvent> getEventClass() {
        return ExecutionStateChangedEvent.class;
    }
}
