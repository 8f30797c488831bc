/*
 * Models one breakpoint whose conditions move between three lists and which is set or cleared on
 * up to three target layers: the target connection, the target abstraction and the
 * operating-system abstraction. Each layer is probed for breakpoint support and skipped if it has
 * none. Construction and every select or deselect call rerun initialize, so each supporting layer
 * can add capabilities for the current selection. Enable and disable act on the layers only when
 * the hardware flag says a change is needed. Both then may raise a user-breakpoint event.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointChangedEvent;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BreakpointImpl implements IBreakpoint {

    private final IConnectionPrivateImplementation connection;
    /**
     * True once enableOnHardware has gone through all supporting layers, and false again after
     * disableOnHardware has cleared them; isEnabled reports only this flag.
     */
    protected boolean enabledOnHardware = false;

    /**
     * Every condition ever added, with at most one entry per key; it is never shrunk, so
     * deselected conditions can be recognised and returned to the available list.
     */
    private List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();

    /**
     * Conditions that were added and are not currently selected; a condition moves out of here
     * when selected and back when deselected.
     */
    protected List<IBreakpointCondition<?>> availableConditions = new ArrayList<IBreakpointCondition<?>>();

    /**
     * Conditions the caller has chosen; enableOnHardware checks the software execution address
     * here, and toString prints this list.
     */
    private List<IBreakpointCondition<?>> selectedConditions = new ArrayList<IBreakpointCondition<?>>();

    private BreakpointProperties properties = new BreakpointProperties();

    /**
     * Constructor
     * 
     * @param theConnection the private implementation of connection
     * @param execContext the execution context
     * @throws DebugException on error
     */
    public BreakpointImpl(IConnectionPrivateImplementation theConnection, IExecutionContext execContext)
            throws DebugException {

        connection = theConnection;
        // The connection must be assigned first, because initialize reads the three layers through
        // it.
        initialize(execContext);

    }

    /**
     * Raises the event only when the properties hold a user breakpoint and an explicit notify flag
     * that is true; a missing flag means no event.
     */
    private void notifyIfUserBp() throws DebugException {

        BreakpointProperties props = this.getBreakpointProperties();
        // $TODO: do we need to send or not send this event, if the property
        // is missing?
        if (props.hasUserBreakpoint() && props.hasNotifyOnEnableDisable() && props.notifyOnEnableDisable()) {
            connection.getEventSource().sendEvent(
                    new UserBreakpointChangedEvent(connection, props.getUserBreakpoint()));
        }

    }

    /**
     * Notifies even when the breakpoint was already disabled and nothing was cleared.
     */
    @Override
    public void disable(IExecutionContext execContext) throws DebugException, BreakpointException {
        disableOnHardware(execContext);
        notifyIfUserBp();
    }

    /* package */void disableOnHardware(IExecutionContext execContext) throws DebugException, BreakpointException {

        // Does nothing when the breakpoint is not set, so repeated calls are harmless.
        if (enabledOnHardware) {
            /*
             * Clear this breakpoint through those interfaces that support
             * breakpoints.
             */
            if (hasBreakpointSupport(execContext, connection.getTargetConnection())) {
                connection.getTargetConnection().getBreakpointSupport().clear(this);
            }
            if (hasBreakpointSupport(execContext, connection.getTargetAbstraction())) {
                connection.getTargetAbstraction().getBreakpointSupport().clear(this);
            }
            if (hasBreakpointSupport(execContext, connection.getOperatingSystemAbstraction())) {
                connection.getOperatingSystemAbstraction().getBreakpointSupport().clear(this);
            }
            // The flag is reset only after every supporting layer has been asked to clear.
            enabledOnHardware = false;
        }
    }

    /**
     * As with disable, the notification is sent even if the breakpoint was already enabled.
     */
    @Override
    public void enable(IExecutionContext execContext) throws DebugException, BreakpointException {
        enableOnHardware(execContext);
        notifyIfUserBp();
    }

    /* package */void enableOnHardware(IExecutionContext execContext) throws DebugException, BreakpointException {

        // Memory access is checked before any layer is touched, so a failure throws before
        // anything is set and the flag stays false.
        if (enabledOnHardware == false) {
            /*
             * Check the software execution address is readable and writable
             */
            if (findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS) != null) {
                IAddress addr = findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS).getValue();

                if (addr != null) {
                    IMemoryManager memManager = connection.getMemoryContext().getMemoryManager();

                    // With no memory manager, or no address value, the access check is skipped and
                    // setting goes ahead.
                    if (memManager != null) {
                        MemoryTableProperties prop = memManager.getProperties(addr);
                        // An address whose table entry lacks a read or write access property is
                        // refused, just like one marked without access.
                        if (!prop.hasReadAccess() || !prop.getReadAccess()) {
                            throw new BreakpointException(Messages.CANNOT_READ_FROM.format(addr));
                        }
                        if (!prop.hasWriteAccess() || !prop.getWriteAccess()) {
                            throw new BreakpointException(Messages.CANNOT_WRITE_TO.format(addr));
                        }
                    }
                }
            }

            /*
             * Set this breakpoint through those interfaces that support
             * breakpoints.
             */
            ITargetConnection targetConnection = connection.getTargetConnection();
            // Layers are set in a fixed order: target connection, target abstraction, then
            // operating-system abstraction; disableOnHardware clears them in the same order.
            if (hasBreakpointSupport(execContext, targetConnection)) {
                targetConnection.getBreakpointSupport().set(this, execContext);
            }

            ITargetAbstraction targetAbstraction = connection.getTargetAbstraction();
            if (hasBreakpointSupport(execContext, targetAbstraction)) {
                targetAbstraction.getBreakpointSupport().set(this, execContext);
            }
            IOperatingSystemAbstraction operatingSystemAbstraction = connection.getOperatingSystemAbstraction();

            if (hasBreakpointSupport(execContext, operatingSystemAbstraction)) {
                operatingSystemAbstraction.getBreakpointSupport().set(this, execContext);
            }

            enabledOnHardware = true;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabledOnHardware;
    }

    /**
     * Probes support by calling getBreakpointSupport and discarding the result; a null layer,
     * FeatureNotSupportedException or DebugException yields false. Callers call
     * getBreakpointSupport again to use it.
     */
    private boolean hasBreakpointSupport(IExecutionContext execContext, Object itc) {
        boolean hasBreakpointSupport = false;
        if (itc != null) {
            try {
                if (itc instanceof ITargetConnection) {
                    ((ITargetConnection) itc).getBreakpointSupport();
                } else if (itc instanceof ITargetAbstraction) {
                    ((ITargetAbstraction) itc).getBreakpointSupport();
                } else if (itc instanceof IOperatingSystemAbstraction) {
                    ((IOperatingSystemAbstraction) itc).getBreakpointSupport();
                } else {
                    // Any object that is not one of the three layer types is a programming error
                    // here, surfaced as an unchecked exception that the catches below do not
                    // absorb.
                    throw new RuntimeException("ITargetConnection, ITargetAbstraction or IOperatingSystemAbstraction expected");
                }
                hasBreakpointSupport = true;
            } catch (FeatureNotSupportedException e) {
                // Ignore
            } catch (DebugException e) {
                // Ignore
            }
        }
        return hasBreakpointSupport;

    }

    /**
     * Conditions not currently selected are simply ignored by removeAll. For example, after adding
     * A and selecting it, deselecting A gives selected [] and available [A].
     */
    @Override
    public void deselectConditions(IExecutionContext execContext, List<IBreakpointCondition<?>> aConditions)
            throws DebugException {
        selectedConditions.removeAll(aConditions);

        // Put back any condition that was added to this breakpoint
        for (IBreakpointCondition<?> condition : aConditions) {
            // Only conditions this breakpoint already owns go back to the available list, and
            // never twice.
            if (conditions.contains(condition) && !availableConditions.contains(condition)) {
                availableConditions.add(condition);
            }
        }
        initialize(execContext);
    }

    @Override
    public void selectConditions(IExecutionContext execContext, List<IBreakpointCondition<?>> aConditions)
            throws DebugException {
        // All conditions are validated before any list changes, so one unavailable condition
        // rejects the whole call and leaves the lists untouched.
        for (IBreakpointCondition<?> condition : aConditions) {
            if (!availableConditions.contains(condition)) {
                throw new BreakpointException(Messages.BREAKPOINT_NOT_AVAILABLE.format(condition.getKey().getName()));
            }
        }
        selectedConditions.addAll(aConditions);
        // After adding A and B and selecting [A], selected is [A] and available is [B].
        availableConditions.removeAll(aConditions);
        initialize(execContext);
    }

    @Override
    public <T> void addCondition(IBreakpointCondition<T> condition) throws DebugException, PropertyException {

        // Conditions are matched by key, so a second condition with an existing key only updates
        // the stored one's value, and only when the new value is non-null; the new object itself
        // is not kept.
        for (IBreakpointCondition<?> breakCondition : conditions) {
            if (breakCondition.getKey().equals(condition.getKey())) {
                T value = condition.getValue();
                if (value != null) {
                    ((IBreakpointCondition<T>) breakCondition).setValue(value);
                }
                return;
            }
        }

        // A new condition starts out available, not selected.
        conditions.add(condition);
        availableConditions.add(condition);
    }

    @Override
    public <T> IBreakpointCondition<T> findAvailableCondition(PropertyKey<T> key) throws DebugException {
        // Returns the first condition in the available list whose key equals the given key, or
        // null if none does.
        for (IBreakpointCondition<?> exitingCondition : availableConditions) {
            if (exitingCondition.getKey().equals(key)) {
                return (IBreakpointCondition<T>) exitingCondition;
            }
        }
        return null;
    }

    @Override
    public <T> IBreakpointCondition<T> findSelectedCondition(PropertyKey<T> key) throws DebugException {
        // Returns the first selected condition whose key equals the given key, or null if none is
        // selected.
        for (IBreakpointCondition<?> exitingCondition : selectedConditions) {
            if (exitingCondition.getKey().equals(key)) {
                return (IBreakpointCondition<T>) exitingCondition;
            }
        }
        return null;
    }

    @Override
    public List<IBreakpointCondition<?>> listAvailableConditions() {
        // A read-only view, so later selections and deselections show through it.
        return Collections.unmodifiableList(availableConditions);
    }

    /**
     * List the selected conditions for this breakpoint
     * 
     * @return the selected conditions
     */
    public List<IBreakpointCondition<?>> listSelectedConditions() {
        return Collections.unmodifiableList(selectedConditions);
    }

    @Override
    public BreakpointProperties getBreakpointProperties() {
        // The same mutable instance is returned each time, so changes made through it affect
        // notifyIfUserBp.
        return properties;
    }

    /*
     * Get the breakpoint support of those interfaces which implement it and get
     * the breakpoint conditions.
     */
    protected void initialize(IExecutionContext execContext) throws DebugException {

        // The layers are consulted in the same order as in enableOnHardware; a layer without
        // support is skipped.
        ITargetConnection targetConnection = connection.getTargetConnection();
        if (hasBreakpointSupport(execContext, targetConnection)) {
            targetConnection.getBreakpointSupport().addCapabilities(execContext, this);
        }

        ITargetAbstraction targetAbstraction = connection.getTargetAbstraction();
        if (hasBreakpointSupport(execContext, targetAbstraction)) {
            targetAbstraction.getBreakpointSupport().addCapabilities(execContext, this);
        }

        IOperatingSystemAbstraction operatingSystemAbstraction = connection.getOperatingSystemAbstraction();
        if (hasBreakpointSupport(execContext, operatingSystemAbstraction)) {
            operatingSystemAbstraction.getBreakpointSupport().addCapabilities(execContext, this);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Breakpoint [");
        // The separator is empty before the first entry, so two selected conditions A and B print
        // as "Breakpoint [A, B]" and none as "Breakpoint []".
        String seperator = "";
        for (IBreakpointCondition<?> condition : selectedConditions) {
            builder.append(seperator);
            builder.append(condition);
            seperator = ", ";
        }
        builder.append("]");
        return builder.toString();
    }

}
