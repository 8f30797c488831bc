/*
 * Runs an in-process event pipeline. Events queued in a DummyEventSource are drained synchronously
 * on the calling thread. Each event passes through filters, then handlers, then observers
 * registered per event class. The maps are keyed by the class given at registration, but dispatch
 * matches with isInstance, so a listener registered for a supertype also receives subtype events.
 * The constructor links the source back to this manager, so sendEventAndWait on the source drains
 * the queue here.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.connection.ConnectionTimer;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.IEventHandler;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DummyEventManager implements IEventManager {

    /**
     * Each map holds one list per event class, created on the first add; lists keep registration
     * order and duplicates.
     */
    private final Map<Class<? extends IEvent>, List<IEventObserver<? extends IEvent>>> eventObservers = new HashMap<>();
    private final Map<Class<? extends IEvent>, List<IEventHandler<? extends IEvent>>> eventHandlers = new HashMap<>();
    private final Map<Class<? extends IEvent>, List<IEventFilter<? extends IEvent>>> eventFilters = new HashMap<>();
    private final DummyEventSource source;

    public DummyEventManager(DummyEventSource source) {
        this.source = source;
        source.setEventManager(this);
    }

    @Override
    public <E extends IEvent> void addEventFilter(Class<E> eventClass, IEventFilter<? super E> filter, IFilterPriority priority) {
        if (!eventFilters.containsKey(eventClass)) {
            eventFilters.put(eventClass, new ArrayList<>());
        }
        // Filters run on a matching event in this registration order.
        eventFilters.get(eventClass).add(filter);
    }

    @Override
    public <E extends IEvent> void addEventHandler(Class<E> eventClass, IEventHandler<? super E> handler) throws DebugException {
        if (!eventHandlers.containsKey(eventClass)) {
            eventHandlers.put(eventClass, new ArrayList<>());
        }
        eventHandlers.get(eventClass).add(handler);
    }

    @Override
    public <E extends IEvent> void addEventObserver(Class<E> eventClass, IEventObserver<? super E> observer) throws DebugException {
        // The first observer for a class creates its list and later ones append, so registering
        // the same observer twice makes it receive each matching event twice.
        if (eventObservers.get(eventClass) == null) {

            List<IEventObserver<? extends IEvent>> newList = new ArrayList<>();
            eventObservers.put(eventClass, newList);

            newList.add(observer);

        } else {

            eventObservers.get(eventClass).add(observer);
        }
    }

    @Override
    public <E extends IEvent> void removeEventFilter(Class<E> eventClass, IEventFilter<? super E> filter) throws DebugException { }

    public <E extends IEvent> void removeEventHandler(Class<E> eventClass, IEventHandler<? super E> handler) throws DebugException { }

    @Override
    public <E extends IEvent> void removeEventObserver(Class<E> eventClass, IEventObserver<? super E> observer) throws DebugException {

        // List.remove drops only the first equal occurrence, so a twice-registered observer needs
        // two removals; an emptied list loses its key, and an unknown class is ignored.
        if (eventObservers.containsKey(eventClass)) {
            List<IEventObserver<? extends IEvent>> observerList = eventObservers.get(eventClass);
            observerList.remove(observer);
            if (observerList.isEmpty()) {
                eventObservers.remove(eventClass);
            }
        }
    }

    @Override
    public void join() throws DebugException {

        processEvents();
    }

    @Override
    public void setEventsOnly(boolean eventOnly) {

    }

    /**
     * Processes queued events in order and returns right after dispatching the first one whose
     * class is eventClass or a subclass of it, leaving later events queued; if the queue empties
     * with no match it returns without blocking. With queue [A, B, C] and eventClass matching B, A
     * and B are processed and C stays queued.
     */
    @Override
    public void waitFor(Class<? extends IEvent> eventClass) throws DebugException {

        List<IEvent> events = source.getEvents();

        while (!events.isEmpty()) {

            // Iterates a copy from the source, so events queued by listeners during this pass are
            // picked up by the next pass of the outer loop.
            for (IEvent e : source.getEvents()) {

                // Removed before dispatch so a nested processEvents started by a listener does not
                // see this event again.
                source.removeEvent(e);

                processEvent(e);

                if (eventClass.isAssignableFrom(e.getClass())) {

                    return;
                }
            }

            events = source.getEvents();
        }
    }

    /**
     * Same draining loop as waitFor with no stop condition; it ends only when a pass leaves the
     * source empty.
     */
    public void processEvents () throws DebugException {

        List<IEvent> events = source.getEvents();

        while (!events.isEmpty()) {

            for (IEvent e : source.getEvents()) {

                source.removeEvent(e);

                processEvent(e);
            }

            events = source.getEvents();
        }
    }

    /**
     * Filters may replace or suppress the event, handlers get the current suppressed flag and each
     * returns the new one, and observers run only if the final flag is false. Between different
     * matching classes the order follows HashMap key order, which is not fixed.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void processEvent(IEvent event) throws DebugException {

        boolean suppressed = false;

        for (Class<? extends IEvent> key : eventFilters.keySet()) {

            if (key.isInstance(event)) {

                for (IEventFilter filter : eventFilters.get(key)) {

                    IEvent filteredEvent = filter.filterEvent(event);

                    // A null result suppresses the event and stops the remaining filters under
                    // this key; filters under other matching keys still run on the last non-null
                    // event.
                    if (filteredEvent == null) {

                        suppressed = true;

                        break;
                    }

                    // Later filters, handlers and observers all see the replacement.
                    event = filteredEvent;
                }
            }
        }

        for (Class<? extends IEvent> key : eventHandlers.keySet()) {

            if (key.isInstance(event)) {

                for (IEventHandler handler : eventHandlers.get(key)) {

                    // The last matching handler decides: if a filter returned null (flag true) and
                    // the handler returns false, observers are still called with the last non-null
                    // event.
                    suppressed = handler.handleEvent(event, suppressed);
                }
            }
        }

        if (!suppressed) {

            // The map and each list are copied, so observers may add or remove observers while
            // being notified; changes apply from the next event.
            for (Map.Entry<Class<? extends IEvent>, List<IEventObserver<? extends IEvent>>> entry : new HashMap<>(eventObservers).entrySet()) {

                if (entry.getKey().isInstance(event)) {

                    for (IEventObserver observer : new ArrayList<>(entry.getValue())) {

                        observer.observeEvent(event);
                    }
                }
            }
        }
    }

    public void clearEvents() {

        source.clear();
    }

    public List<IEvent> getEvents() {

        // Read-only view of a snapshot of the queue; later sends or removals do not show in it.
        return Collections.unmodifiableList(source.getEvents());
    }

    /**
     * Each event, and anything it causes to be queued, is fully dispatched before the next one is
     * sent.
     */
    public void addObservableEvents(List<IEvent> eventList) throws DebugException {

        for (IEvent event : eventList) {

            source.sendEvent(event);

            processEvents();
        }
    }

    public void cancel() {

        ConnectionTimer.close();
    }

    @Override
    public boolean isCancelled() {

        return false;
    }

}
