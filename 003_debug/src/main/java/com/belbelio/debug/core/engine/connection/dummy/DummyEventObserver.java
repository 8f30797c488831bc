/*
 * Records every event it is notified of in arrival order; getEventList returns the live list
 * itself, not a copy, and clearEventList empties it.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;

import java.util.ArrayList;
import java.util.List;

public class DummyEventObserver<T extends IEvent> implements IEventObserver<T> {

    List<T> eventList = new ArrayList<>();

    @Override
    public void observeEvent(T event) {

        eventList.add(event);
    }

    public List<T> getEventList() {

        return eventList;
    }

    public void clearEventList() {

        eventList.clear();
    }
}
