/*
 * Holds an in-memory event queue. sendEvent only appends, while sendEventAndWait appends and, once
 * a DummyEventManager is attached, drains the queue through it before returning. getEvents hands
 * out a copy, so callers can iterate while the queue changes.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventSource;

import java.util.ArrayList;
import java.util.List;

public class DummyEventSource implements IEventSource {

    private DummyEventManager eventManager;
    private List<IEvent> events = new ArrayList<>();

    public void setEventManager(DummyEventManager eventManager) {

        this.eventManager = eventManager;
    }

    @Override
    public void sendEventAndWait(IEvent event) throws DebugException {

        events.add(event);

        if (eventManager != null) {

            eventManager.processEvents();
        }
    }

    @Override
    public void sendEvent(IEvent event) throws DebugException {

        events.add(event);
    }

    public void clear() {

        events.clear();
    }

    public List<IEvent> getEvents() {

        return new ArrayList<>(events);
    }

    public void removeEvent(IEvent event) {

        // Removes only the first equal entry, so an event queued twice stays once.
        events.remove(event);
    }

}
