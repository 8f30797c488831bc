/*
 * Tracks the run state of each execution context in a map and lets callers block until a context
 * reaches, or leaves, a given state. All shared state is guarded by the connection object's
 * monitor, which is also what setExecutionState wakes with notifyAll and what the timed wait
 * sleeps on. connect registers the state-change and device-disconnect event filters and seeds
 * every listed context as UNKNOWN. Each wait registers a private queue listener before it first
 * checks the state, so setExecutionState can append every change to it and a brief transition is
 * still seen in order. listAllExecutionContexts and listAllClusters need connect to have run
 * first, because only connect sets the context support that disconnect clears.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.execution.TimeOutException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Keeps track of the execution state of each execution context.
 *
 */
public class ExecutionStateController implements IExecutionStateController {

    /**
     * Used only for debug tracing of the untimed waits.
     */
    Log log = LogFactory.getLog(ExecutionStateController.class);

    /**
     * Keyed by context and insertion-ordered; its key set is what listActiveExecutionContexts
     * reports, and a missing key means the context is not tracked.
     */
    private final LinkedHashMap<IExecutionContext, RunControlExecutionState> currentState;
    /**
     * Per-context sets of waiter queues; an entry exists only while at least one wait on that
     * context is in progress.
     */
    private final LinkedHashMap<IExecutionContext, Set<DiscreteExecutionContextStateListener>> listeners;
    /**
     * Lazily built sorted snapshot of the tracked contexts; every change to currentState sets it
     * back to null so the next list call rebuilds it.
     */
    private List<IExecutionContext> contexts = null;
    private final IConnectionPrivateImplementation connection;
    private IEventFilter<? super ExecutionStateChangedEvent> stateChangedFilter;
    private IEventFilter<TargetDeviceDisconnectedEvent> deviceDisconnectFilter;
    /**
     * Lets disconnect return early when connect never ran, so it does not try to remove filters
     * that were never added.
     */
    private boolean connected = false;
    private IExecutionContextSupport execContextSupport;

    public ExecutionStateController(IConnectionPrivateImplementation connection)
            throws DebugException
    {
        this.connection = connection;
        currentState = new LinkedHashMap<IExecutionContext, RunControlExecutionState>();
        listeners = new LinkedHashMap<IExecutionContext, Set<DiscreteExecutionContextStateListener>>();
    }

    @Override
    public void connect(ITargetConnection targetConnection)
        throws DebugException
    {
        connected = true;
        execContextSupport = targetConnection.getExecutionContextSupport();

        stateChangedFilter = new ExecutionStateChangedFilter(connection, this);
        connection.getEventManager().addEventFilter(ExecutionStateChangedEvent.class, stateChangedFilter,
            FilterPriorities.RUN_CONTROL_SUPPORT);

        deviceDisconnectFilter = new TargetDeviceDisconnectedStateFilter(this);
        connection.getEventManager().addEventFilter(TargetDeviceDisconnectedEvent.class, deviceDisconnectFilter,
            FilterPriorities.RUN_CONTROL_SUPPORT);

        // Every context the target lists at connect time starts as UNKNOWN until a real state
        // arrives through setExecutionState.
        for (IExecutionContext ec : execContextSupport.listExecutionContexts())
        {
            addExecutionContext(ec);
        }
    }

    @Override
    public void disconnect()
        throws DebugException
    {
        if (!connected)
        {
            return;
        }

        // Tracked states and any waiting listeners are left in place; only the target's context
        // support and the two event filters are dropped.
        execContextSupport = null;
        connection.getEventManager().removeEventFilter(ExecutionStateChangedEvent.class, stateChangedFilter);
        connection.getEventManager().removeEventFilter(TargetDeviceDisconnectedEvent.class, deviceDisconnectFilter);
    }

    /**
     * Add an execution context to the list of contexts whose state we are interested in.
     *
     * @param execContext The context to add.
     */
    public void addExecutionContext(@NonNull IExecutionContext execContext)
    {
        // The same monitor guards currentState, listeners and the cache, and it is the one waiters
        // sleep on.
        synchronized (connection)
        {
            connection.assignExecutionContextNumber(execContext);
            // Adding a context that is already tracked overwrites its state back to UNKNOWN.
            currentState.put(execContext, RunControlExecutionState.UNKNOWN);
            contexts = null;
        }
    }

    public void removeExecutionContext(@NonNull IExecutionContext execContext)
    {
        synchronized (connection)
        {
            // Any waiter listeners registered for this context are left alone; they are removed by
            // the wait that registered them.
            currentState.remove(execContext);
            contexts = null;
        }
    }

    @Override
    public List<IExecutionContext> listActiveExecutionContexts()
        throws DebugException
    {
        synchronized (connection)
        {
            // The cached list is handed out as is, so callers share the same list object until the
            // next change invalidates it; sorting uses the contexts' natural ordering.
            if (contexts == null)
            {
                contexts = new ArrayList<IExecutionContext>(currentState.keySet());
                Collections.sort(contexts); // Make sure the ordering is predictable.
            }
            return contexts;
        }
    }

    @Override
    public List<IExecutionContext> listAllExecutionContexts()
        throws DebugException
    {
        synchronized (connection)
        {
            // Contexts not yet tracked are recorded as STOPPED; tracked ones keep their state but
            // still go through setExecutionState, which queues that state again for their waiters
            // and wakes every thread waiting on the monitor. Example: A tracked as RUNNING and B
            // untracked gives A RUNNING again and B STOPPED.
            List<IExecutionContext> contexts = execContextSupport.listAllExecutionContexts();
            for (IExecutionContext context : contexts)
            {
                RunControlExecutionState state = currentState.containsKey(context) ? currentState.get(context) : RunControlExecutionState.STOPPED;
                setExecutionState(context, state);
            }
            return contexts;
        }
    }

    @Override
    public List<IExecutionContextCluster> listAllClusters()
        throws DebugException
    {
        synchronized (connection)
        {
            // Same rule as listAllExecutionContexts, applied to every context of every cluster.
            List<IExecutionContextCluster> clusters = execContextSupport.listAllClusters();
            for (IExecutionContextCluster cluster : clusters)
            {
                for (IExecutionContext context : cluster.listExecutionContexts())
                {
                    RunControlExecutionState state = currentState.containsKey(context) ? currentState.get(context) : RunControlExecutionState.STOPPED;
                    setExecutionState(context, state);
                }
            }
            return clusters;
        }
    }

    @Override
    public RunControlExecutionState getExecutionState(@NonNull IExecutionContext execContext)
    {

        synchronized (connection)
        {
            RunControlExecutionState result = currentState.get(execContext);
            // Null means the context is not tracked.
            if (result == null)
            {
                // If the only known context has terminated then return terminated rather than
                // unknown.
                if (currentState.size() == 1 && currentState.values().iterator().next() == RunControlExecutionState.TERMINATED)
                {
                    return RunControlExecutionState.TERMINATED;
                }
                return RunControlExecutionState.UNKNOWN;
            }
            return result;
        }
    }

    @Override
    public void setExecutionState(@NonNull IExecutionContext execContext, @NonNull RunControlExecutionState execState)
    {
        synchronized (connection)
        {
            // Going through addExecutionContext assigns the context a number and resets the cache;
            // its UNKNOWN entry is replaced two lines later.
            if (!currentState.containsKey(execContext))
            {
                addExecutionContext(execContext);
            }

            connection.assignExecutionContextNumber(execContext);
            // Removing before putting moves the entry to the end of the insertion-ordered map,
            // which a plain put on an existing key would not do.
            currentState.remove(execContext);
            currentState.put(execContext, execState);

            // Every waiter on this context gets the new state appended to its queue, so a RUNNING
            // then STOPPED pair set between two checks is still seen as two steps.
            Set<DiscreteExecutionContextStateListener> listeners = this.listeners.get(execContext);
            if (listeners != null)
            {
                for (DiscreteExecutionContextStateListener listener : listeners)
                {
                    listener.stateChanged(execState);
                }
            }

            contexts = null;

            // Wake up anyone waiting on a state change.
            connection.notifyAll();
        }
    }

    @Override
    public void waitForStateToChangeFrom(IExecutionContext execContext, RunControlExecutionState state)
        throws DebugException
    {
        synchronized (connection)
        {
            // Cancellation is checked before the listener is registered, so a cancelled call
            // leaves nothing behind.
            checkOperationCancelled();

            DiscreteExecutionContextStateListener listener = new DiscreteExecutionContextStateListener();
            // The listener is registered before the first check and removed in the finally block,
            // so an exception thrown while waiting does not leave it collecting states.
            addDiscreteExecutionContextStateListener(execContext, listener);
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Waiting for state to change from " + state + " on " + execContext);
                }
                List<RunControlExecutionState> executionStates = Collections.singletonList(state);
                // Keeps waiting while the next queued or current state is still the given one.
                // Example: waiting from STOPPED with RUNNING queued polls RUNNING, the condition
                // fails and the loop exits.
                while (isStateConditionMet(execContext, executionStates, listener))
                {
                    checkOperationCancelled();
                    connection.getEventManager().waitFor(ExecutionStateChangedEvent.class);
                }
            }
            finally
            {
                removeDiscreteExecutionContextStateListener(execContext, listener);
            }
        }
    }

    @Override
    public void waitForStateToChangeTo(IExecutionContext execContext, RunControlExecutionState state)
        throws DebugException
    {
        waitForStateToChangeTo(execContext, Collections.singletonList(state));
    }

    @Override
    public void waitForStateToChangeTo(IExecutionContext execContext, List<RunControlExecutionState> executionStates)
        throws DebugException
    {
        synchronized (connection)
        {
            checkOperationCancelled();

            DiscreteExecutionContextStateListener listener = new DiscreteExecutionContextStateListener();
            addDiscreteExecutionContextStateListener(execContext, listener);
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Waiting for state to change to " + executionStates + " on " + execContext);
                }
                // Exits once one of the wanted states is seen, or as soon as the connection
                // reports the context terminated, so a terminated context ends the wait without an
                // error.
                while (!isStateConditionMet(execContext, executionStates, listener))
                {
                    if (!connection.isExecutionContextTerminated(execContext))
                    {
                        checkOperationCancelled();
                        connection.getEventManager().waitFor(ExecutionStateChangedEvent.class);
                        continue;
                    }
                    break;
                }
            }
            finally
            {
                removeDiscreteExecutionContextStateListener(execContext, listener);
            }
        }
    }

    @Override
    public void waitForStateToChangeTo(IExecutionContext execContext, RunControlExecutionState state, long timeout, ICancelChecker cancelChecker)
        throws DebugException
    {
        synchronized (connection)
        {
            checkOperationCancelled();

            boolean timeoutTriggered = false;
            // Start time for the elapsed-time check against timeout.
            long time = System.currentTimeMillis();

            connection.getEventManager().join();

            DiscreteExecutionContextStateListener listener = new DiscreteExecutionContextStateListener();
            addDiscreteExecutionContextStateListener(execContext, listener);

            try
            {
                List<RunControlExecutionState> executionStates = Collections.singletonList(state);
                // The cancel checker is polled on every pass, alongside the state condition.
                while (!isStateConditionMet(execContext, executionStates, listener) && !cancelChecker.isCanceled())
                {
                    // Queued states are still waiting to be checked, so the loop re-evaluates at
                    // once instead of sleeping; each check polls one queued state.
                    if (!listener.queue.isEmpty())
                    {
                        continue;
                    }
                    // A timeout of 0 means no limit. Example: timeout 500 with 520 ms elapsed
                    // stops the loop and marks the timeout.
                    if (System.currentTimeMillis() - time >= timeout && timeout != 0)
                    {
                        timeoutTriggered = true;
                        break;
                    }
                    try
                    { // use the "synchronized" semantics
                        // wait releases the connection monitor so setExecutionState can run and
                        // notifyAll; each sleep may last the full timeout, so with timeout 500 and
                        // a non-matching wake-up at 400 ms, up to 900 ms can pass before the next
                        // elapsed check.
                        connection.wait(timeout);
                    }
                    catch (InterruptedException ie)
                    {
                        // Interruption is reported as a cancelled operation.
                        throw new OperationCancelledException(ie);
                    }

                    checkOperationCancelled();
                    connection.getEventManager().join();
                }
            }
            finally
            {
                removeDiscreteExecutionContextStateListener(execContext, listener);
            }

            // On timeout or cancel the context is asked to stop, and this call then blocks without
            // a limit until it reports STOPPED; when both hold, the timeout exception is thrown
            // first.
            if (timeoutTriggered || cancelChecker.isCanceled())
            {
                // Stop if the timeout happens or if the operation is cancelled.
                connection.getRunControl().stop(execContext);

                // Wait for this to happen before continuing.
                waitForStateToChangeTo(execContext, RunControlExecutionState.STOPPED);

                if (timeoutTriggered)
                {
                    // Did we hit the timeout?
                    throw new TimeOutException(Messages.TIMEDOUT);
                }

                // or is the operation cancelled ?
                if (cancelChecker.isCanceled())
                {
                    throw new OperationCancelledException(Messages.EXECUTION_CANCELED);
                }
            }
        }
    }

    /**
     * Consumes the listener's next queued state, or reads the live state if none is queued. If
     * that state is UNKNOWN and the wanted states include STOPPED, it also counts as met when at
     * least one active context is a core and every core is STOPPED; the RUNNING check applies only
     * when STOPPED is not wanted. Example: wanted STOPPED, context UNKNOWN, cores c0 STOPPED and
     * c1 RUNNING gives false.
     */
    private boolean isStateConditionMet(IExecutionContext execContext, List<RunControlExecutionState> executionStates, DiscreteExecutionContextStateListener listener)
        throws DebugException
    {
        RunControlExecutionState currentState = listener.getConnectionState(execContext);
        if (currentState == RunControlExecutionState.UNKNOWN)
        {
            if (executionStates.contains(RunControlExecutionState.STOPPED))
            {
                boolean coresNotStopped = false;
                boolean hasCores = false;
                // Only contexts of kind CORE are counted; other kinds neither satisfy nor block
                // the rule.
                for (IExecutionContext context : connection.listActiveExecutionContexts())
                {
                    if (context.getKind() == ExecutionContextKind.CORE)
                    {
                        hasCores = true;
                        coresNotStopped |= getExecutionState(context) != RunControlExecutionState.STOPPED;
                    }
                }

                if (hasCores && !coresNotStopped)
                {
                    return true;
                }
            }
            else if (executionStates.contains(RunControlExecutionState.RUNNING))
            {
                boolean coresNotRunning = false;
                boolean hasCores = false;
                for (IExecutionContext context : connection.listActiveExecutionContexts())
                {
                    if (context.getKind() == ExecutionContextKind.CORE)
                    {
                        hasCores = true;
                        coresNotRunning |= getExecutionState(context) != RunControlExecutionState.RUNNING;
                    }
                }

                if (hasCores && !coresNotRunning)
                {
                    return true;
                }
            }
        }

        // Otherwise the condition is plain membership of the state in the wanted list.
        return executionStates.contains(currentState);
    }

    /**
     * Helper method that throws if the event manager reports the operation as cancelled.
     *
     * @throws OperationCancelledException if the operation is cancelled.
     * @throws FeatureNotSupportedException if the implementation does not support the event filter functionality, and so can't notify of cancel.
     */
    private void checkOperationCancelled()
        throws OperationCancelledException, FeatureNotSupportedException
    {
        if (connection.getEventManager().isCancelled())
        {
            throw new OperationCancelledException();
        }
    }

    /**
     * Records every state change of a context so that a waiter sees each one in order.
     */
    private class DiscreteExecutionContextStateListener
    {
        /**
         * Written by setExecutionState and read by the wait methods, both only while holding the
         * connection monitor.
         */
        private final Queue<RunControlExecutionState> queue = new LinkedList<RunControlExecutionState>();

        public RunControlExecutionState getConnectionState(IExecutionContext execContext)
        {
            // Test whether any state changes have been missed.
            if (queue.isEmpty())
            {
                // Each poll removes the oldest recorded change; once the queue is drained the live
                // state is used.
                return getExecutionState(execContext);
            }
            else
            {
                return queue.poll();
            }
        }

        public void stateChanged(RunControlExecutionState newState)
        {
            queue.add(newState);
        }
    }

    /**
     * Must be called while holding the connection monitor; the insertion-ordered set makes waiters
     * receive states in registration order.
     */
    private void addDiscreteExecutionContextStateListener(IExecutionContext execContext, DiscreteExecutionContextStateListener listener)
    {
        Set<DiscreteExecutionContextStateListener> set = listeners.get(execContext);
        if (set == null)
        {
            set = new LinkedHashSet<DiscreteExecutionContextStateListener>();
            listeners.put(execContext, set);
        }
        set.add(listener);
    }

    private void removeDiscreteExecutionContextStateListener(IExecutionContext execContext, DiscreteExecutionContextStateListener listener)
    {
        Set<DiscreteExecutionContextStateListener> set = listeners.get(execContext);
        if (set == null)
        {
            return;
        }
        set.remove(listener);
        // Empty sets are dropped so the map keeps entries only for contexts with active waiters.
        if (set.isEmpty())
        {
            listeners.remove(execContext);
        }
    }
}
