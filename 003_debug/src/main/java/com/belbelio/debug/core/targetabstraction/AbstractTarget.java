package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventHandler;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.RegisterWriteEvent;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Abstract target providing basic functionality needed in all targets. The constructor sets up
 * event handling to clear cached values as events that would invalidate them are received.
 * 
 * 
 */
public abstract class AbstractTarget {

    /**
     * Creates a new target, setting up event handling to clear cached values as events that would
     * invalidate them are received.
     * 
     * @param connection being represented by the target.
     * @throws DebugException if an unexpected error occurs.
     */
    public AbstractTarget(IConnection connection) throws DebugException {
        // The handlers are registered while the subclass is still being constructed. If one of
        // these events arrives before that finishes, flushCachedValues must cope with running
        // early.
        IEventManager eventManager = connection.getEventManager();
        // A reset can change any target state, so all cached values are dropped.
        eventManager.addEventHandler(ResetEvent.class, new IEventHandler<ResetEvent>() {

            public boolean handleEvent(ResetEvent event, boolean suppressEvent) throws DebugException {

                flushCachedValues();

                // The incoming suppress flag is returned unchanged, so flushing never changes
                // whether the event is suppressed.
                return suppressEvent;
            }
        });

        // Values should be invalidated when registers are changed
        eventManager.addEventHandler(RegisterWriteEvent.class, new IEventHandler<RegisterWriteEvent>() {

            // Writing any one register may change values cached elsewhere, so the whole cache is
            // flushed, not just that register.
            public boolean handleEvent(RegisterWriteEvent event, boolean suppressEvent) throws DebugException {

                flushCachedValues();

                return suppressEvent;
            }
        });

        // Values should be invalidated when run control state changes
        eventManager.addEventHandler(ExecutionStateChangedEvent.class, new IEventHandler<ExecutionStateChangedEvent>() {

            public boolean handleEvent(ExecutionStateChangedEvent event, boolean suppressEvent) throws DebugException {

                // Any change in run state may leave cached values out of date, so they are all
                // flushed.
                flushCachedValues();

                return suppressEvent;
            }
        });
    }

    /**
     * Retrieve the address space within which the execution context is currently running.
     * 
     * @param exeContext The execution context to get the address space for.
     * @return The address space corresponding to the execution context.
     * @throws DebugException if an unexpected error occurs in retrieving the address space for the
     *             context.
     */
    public abstract IAddressSpace getAddressSpace(IExecutionContext exeContext) throws DebugException;

    /**
     * Save the provided address space as one associated with the execution context.
     * 
     * @param exeContext The execution context to set the address space for.
     * @param addressSpace The address space corresponding to the execution context.
     * @throws DebugException for an operation failure not related to address space associated with
     *             an execution context.
     */
    public abstract void setAddressSpace(IExecutionContext exeContext, IAddressSpace addressSpace)
            throws DebugException;

    /**
     * Retrieve the MMU controller for this target, if one is supported.
     * 
     * @return The MMU controller of the target.
     * @throws FeatureNotSupportedException if the MMU feature is not supported.
     */
    public IMMUControl getMMUControl() throws FeatureNotSupportedException {
        // By default the target has no MMU support. Targets that have one must override this.
        throw new FeatureNotSupportedException(Messages.MMU_SUPPORT_NOT_AVAILABLE);
    }

    /**
     * Flushes all cached values within the target that have the potential to become stale.
     * 
     * @throws DebugException If an error occurs during the flush and cached information is known to
     *             have been left in an inconsistent state.
     */
    public abstract void flushCachedValues() throws DebugException;
}
