/*
 * Keeps a per-execution-context cache of the last execution address so that repeated queries need
 * not reach the target, while subclasses supply the real target read and write. connect must run
 * first: it stores the architecture abstraction and installs three base-priority event filters.
 * Register writes and resets empty the whole cache. Execution-state changes record the stop
 * address of each stopped context and drop entries for contexts not reported stopped. Reads go
 * through the cache and fall back to getExecAddressFromTarget, and setExecutionAddress writes to
 * the target, re-caches the address and announces the change.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionAddressChangedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.RegisterWriteEvent;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.LastExecAddressCache;

import java.util.HashSet;
import java.util.Set;

public abstract class CachingExecutionState implements IExecutionState {

    /**
     * Keyed by execution context; the event filters, the accessors below and any holder of
     * getCache all share this one instance.
     */
    private final LastExecAddressCache lastExecAddressCache;
    protected final IConnection connection;
    /**
     * Null until connect is called; only getExecutionAddressSpace reads it, on a cache miss.
     */
    protected AbstractTarget architectureAbstraction;

    public CachingExecutionState(IConnection connection) {
        this.connection = connection;
        this.lastExecAddressCache = new LastExecAddressCache();
    }

    /**
     * Clearing here stops addresses cached before this connection from being returned; each call
     * adds three new filter instances to the event manager.
     */
    public void connect(AbstractTarget architecureAbstraction) throws DebugException {
        this.architectureAbstraction = architecureAbstraction;
        this.lastExecAddressCache.clear();

        connection.getEventManager().addEventFilter(RegisterWriteEvent.class, new IEventFilter<RegisterWriteEvent>() {
            @Override
            public RegisterWriteEvent filterEvent(RegisterWriteEvent event) throws DebugException {
                // A write to any register could move the execution address, so every entry is
                // dropped, not just the written context's, and the event passes on unchanged.
                lastExecAddressCache.clear();
                return event;
            }
        }, FilterPriorities.BASE);
        connection.getEventManager().addEventFilter(ResetEvent.class, new IEventFilter<ResetEvent>() {
            @Override
            public ResetEvent filterEvent(ResetEvent event) throws DebugException {
                lastExecAddressCache.clear();
                return event;
            }
        }, FilterPriorities.BASE);
        connection.getEventManager().addEventFilter(ExecutionStateChangedEvent.class, new IEventFilter<ExecutionStateChangedEvent>() {

            @Override
            public ExecutionStateChangedEvent filterEvent(ExecutionStateChangedEvent event) throws DebugException {
                // Holds the contexts reported stopped in this event; clearMissing below removes
                // cache entries for every context not in it.
                Set<IExecutionContext> currentExecContexts = new HashSet<>();
                for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                    IExecutionContext execContext = stateEvent.getExecutionContext();
                    // A running context is never added, so its cached address is discarded and the
                    // next query goes back to the target.
                    if (stateEvent.isStopped()) {
                        currentExecContexts.add(execContext);
                        ILazyableAddress address = stateEvent.getStopAddress();
                        // A stopped context with no stop address is still in the set, so any
                        // address already cached for it survives.
                        if (address != null) {
                            lastExecAddressCache.put(execContext, address);
                        }
                    }
                }
                //Remove any missing execution contexts from the cache If we remove a context then it will need checking back with the target.
                lastExecAddressCache.clearMissing(currentExecContexts);
                return event;
            }
        }, FilterPriorities.BASE);
    }

    @Override
    public IAddress getExecutionAddress(IExecutionContext execContext) throws DebugException, RegisterException {
        // A hit may return the lazy address stored from a stop event, not a NonLazyAddress.
        IAddress address = lastExecAddressCache.get(execContext);

        if (address == null) {
            // On a miss the target is read once and the wrapped result is cached, so the next call
            // for this context is a hit until an event clears it.
            address = getExecAddressFromTarget(execContext);
            lastExecAddressCache.put(execContext, new NonLazyAddress(address));
        }

        return address;
    }

    @Override
    public IAddressSpace getExecutionAddressSpace(IExecutionContext execContext) throws DebugException {
        IAddress lastExecAddr = lastExecAddressCache.get(execContext);
        // Using the cached address's space avoids a target read; without a cache entry the
        // architecture abstraction decides.
        if (lastExecAddr != null) {
            return lastExecAddr.getAddressSpace();
        } else {
            return architectureAbstraction.getAddressSpace(execContext);
        }
    }

    protected abstract IAddress getExecAddressFromTarget(IExecutionContext execContext) throws DebugException;

    @Override
    public void setExecutionAddress(IExecutionContext execContext, IAddress address) throws DebugException {
        // Removing first means that if the target write throws, no stale address is left and the
        // next getExecutionAddress reads the target.
        lastExecAddressCache.remove(execContext);
        setExecutionAddressOnTarget(execContext, address);
        // Only reached when the target write succeeded.
        lastExecAddressCache.put(execContext, new NonLazyAddress(address));
        // Sent after the cache update, so a listener that calls getExecutionAddress gets the new
        // address from the cache.
        connection.getEventSource().sendEvent(new ExecutionAddressChangedEvent(connection, execContext, address));
    }

    protected abstract void setExecutionAddressOnTarget(IExecutionContext execContext, IAddress address) throws DebugException;

    /**
     * Returns the live cache, not a copy; changes made through it affect every lookup here.
     */
    public LastExecAddressCache getCache() {
        return lastExecAddressCache;
    }
}
