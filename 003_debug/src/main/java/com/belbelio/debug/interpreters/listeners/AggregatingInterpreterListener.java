package com.belbelio.debug.interpreters.listeners;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterResultFilter;
import com.belbelio.debug.logging.ILogContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a hub to distribute command completion and errors to observing listeners.
 * <p>
 * The aggregator takes details of the command result and any context in which the command was run.  A list of
 * "IInterpreterResultFilter" is applied to the command results.  If the {@link IInterpreterResultFilter} returns null,
 * the message is suppressed.  Otherwise, the returned result is used.
 * 
 */
public class AggregatingInterpreterListener implements IInterpreterListener {

    /**
     * output listeners
     */
    private List<IInterpreterListener> listeners;
    
    /**
     * Filters for the command result
     */
    private List<IInterpreterResultFilter> filters;
    
    /**
     * Construct an empty listener.  Supply this class as a listener to the CommandInterpreter.
     */
    public AggregatingInterpreterListener() {
        super();
        listeners = new ArrayList<IInterpreterListener>();
        filters = new ArrayList<IInterpreterResultFilter>();
    }
    
    /**
     * Adds a filter to the result list.
     * @param filter the filter
     */
    public synchronized void addFilter(IInterpreterResultFilter filter) {
        filters.add(filter);
    }
    
    /**
     * Removes a filter from the result list.
     * @param filter the filter to remove.
     */
    public synchronized void removeFilter(IInterpreterResultFilter filter) {
        filters.remove(filter);
    }
    
    /**
     * Add a new result consumer if it doesn't already exist.
     * @param listener the listener
     * @return if the listener was added to the list
     */
    public synchronized boolean addListener(IInterpreterListener listener) {
        // contains() compares with equals(), so a listener equal to one already registered is
        // rejected and receives each event only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }
        return false;
    }
    
    /**
     * Remove a result consumer.
     * @param listener the listener
     */
    public synchronized void removeListener(IInterpreterListener listener) {
        listeners.remove(listener);
    }
    
    
    /**
     * The whole filter-and-deliver pass holds this object's lock, so add and remove calls wait
     * until delivery ends and listeners get results one at a time. A filter or listener must not
     * add or remove entries from inside this call: the lists are being iterated, and ArrayList
     * then throws ConcurrentModificationException.
     */
    public synchronized void commandExecuted(ICommandResult result, ILogContext context) {
        // filter the result
        for (IInterpreterResultFilter filter : filters) {
            // Filters run in the order they were added, and each one receives the previous
            // filter's output. A null from any filter ends the call and no listener is notified.
            result = filter.filterEvent(result);
            if (result == null)
                // message may have been suppressed
                return;
        }
        // distribute
        for (IInterpreterListener l : listeners) {
            // The context is passed to listeners as given; filters never see or change it.
            l.commandExecuted(result, context);
        }
    }
    
    /**
     * False as soon as any listener reports an error; true when no listeners are registered.
     */
    public synchronized boolean isErrorFree() {
        for (IInterpreterListener l : listeners) {
            if (!l.isErrorFree()) {
                return false;
            }
        }
        return true;
    }
    
    public synchronized void handleError(DebugException e, ILogContext context) {
        // filter the exception
        for (IInterpreterResultFilter filter : filters) {
            // Same chaining as for results: each filter gets the previous filter's exception, and
            // null suppresses delivery.
            e = filter.filterError(e);
            if (e == null)
                // message may have been suppressed
                return;
        }
        // distribute
        for (IInterpreterListener l : listeners) {
            l.handleError(e, context);
        }
        
    }

}
