package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.breakpoints.TemporaryBreakpointProperties;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointAddedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointEvent;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventHandler;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.execution.IResumer;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All execution state changed events come here to deal with them. This code needs to manage the behaviour of stepping
 * and breakpoints within a SMP environment.
 */
public class ExecutionStateChangedHandler implements IEventHandler<ExecutionStateChangedEvent>, IEventObserver<IEvent> {

    /**
     * Resumer used to resume the target.
     */
    private IResumer resumer;

    /**
     * The stop filters that this class should use.
     */
    private FilterList stopFilters = new FilterList();

    /**
     * The running filters that this class should use.
     */
    private FilterList runningFilters = new FilterList();

    /**
     * The state object of the connection.
     */
    private ConnectionRunControlState state;

    /**
     * The current execution states of the execution contexts.
     */
    private Map<IExecutionContext, IExecutionStatus> executionStates = new HashMap<IExecutionContext, IExecutionStatus>();

    /**
     * The last state events received for consistent states.
     */
    private Map<IExecutionContext, IExecutionStatus> previousStates = new HashMap<IExecutionContext, IExecutionStatus>();

    /**
     * The last state events sent on.
     */
    private Map<IExecutionContext, IExecutionStatus> previousSentStates = new HashMap<IExecutionContext, IExecutionStatus>();

    /**
     * Was the last event an inconsistent state.
     */
    private boolean lastEventInconsistent;

    /**
     * Create a new state handler.
     * 
     * @param state The run-control state containing this handler.
     * @param resumer The resumer to use for resuming the target.
     */
    public ExecutionStateChangedHandler(ConnectionRunControlState state, IResumer resumer) {
        this.resumer = resumer;
        this.state = state;
    }

    @Override
    public boolean handleEvent(ExecutionStateChangedEvent event, boolean suppressEvent) throws DebugException {
        // Determine where the execution contexts are now stopped and running.

        Map<IExecutionContext, IExecutionStatus> previousSavedStates = new HashMap<IExecutionContext, IExecutionStatus>(
                previousStates);
        // previousSavedStates was copied before previousStates is updated below, so the final loop
        // compares against the statuses received before this event.
        if (event.isConsistentState()) {
            // Record whether each newly stopped context has to step off a breakpoint.

            for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                IExecutionContext execContext = stateEvent.getExecutionContext();
                if (stateEvent.isStopped()) {
                    IExecutionStatus previousState = previousStates.get(execContext);
                    // This compares identity, not equals. The step-off flag is recomputed only
                    // when a new status object arrives for a stopped context, so a repeated status
                    // keeps the flag already set. previousStates is updated for every status,
                    // running or not.
                    if (previousState != stateEvent) {
                        state.setStepOffBreakpoint(execContext, determineStopOnBreakpoint(stateEvent));
                    }
                }
                previousStates.put(execContext, stateEvent);
            }

            // Compare the new states with the current states.

            List<IExecutionStatus> changedEvents = new ArrayList<IExecutionStatus>();
            // changedEventIndexes runs parallel to changedEvents and holds each status's index in
            // the event's list, so later steps can write replacements back in place. Both lists
            // must keep the same length and order.
            List<Integer> changedEventIndexes = new ArrayList<Integer>();
            ListIterator<IExecutionStatus> stateItr = event.getExecutionContextExecutionStatuses().listIterator();
            while (stateItr.hasNext()) {
                IExecutionStatus stateEvent = stateItr.next();
                IExecutionStatus previousStateEvent = executionStates.get(stateEvent.getExecutionContext());

                if (previousStateEvent == null) {
                    // Execution context has been created.

                    changedEvents.add(stateEvent);
                    changedEventIndexes.add(stateItr.previousIndex());
                    continue;
                }

                // The checks run in this order, and the first state that matches decides. A
                // matching status never reaches a later check.
                if (stateEvent.isRunning()) {
                    if (!previousStateEvent.isRunning()) {
                        // Execution context has been resumed or started.

                        changedEvents.add(stateEvent);
                        changedEventIndexes.add(stateItr.previousIndex());
                    }
                    continue;
                }

                if (stateEvent.isHeldInReset()) {
                    if (!previousStateEvent.isHeldInReset()) {
                        // Execution context placed in reset.

                        changedEvents.add(stateEvent);
                        changedEventIndexes.add(stateItr.previousIndex());
                    }
                    continue;
                }

                if (stateEvent.isPoweredDown()) {
                    if (!previousStateEvent.isPoweredDown()) {
                        // Execution context has been power down.

                        changedEvents.add(stateEvent);
                        changedEventIndexes.add(stateItr.previousIndex());
                    }
                    continue;
                }

                if (stateEvent.isPaused()) {
                    if (!previousStateEvent.isPaused()) {
                        // Execution context has been paused.

                        changedEvents.add(stateEvent);
                        changedEventIndexes.add(stateItr.previousIndex());
                    }
                    continue;
                }

                if (stateEvent.isStopped()) {
                    if (!previousStateEvent.isStopped()) {
                        // Execution context has been suspended.

                        changedEvents.add(stateEvent);
                        changedEventIndexes.add(stateItr.previousIndex());
                        continue;
                    }

                    // For a context that stays stopped, only an active context is compared by
                    // address, so a stop at a new address is still reported. An inactive context
                    // that stays stopped is never reported as changed.
                    if (stateEvent.getExecutionContext().isActiveContext()) {
                        // Check that the addresses are the same.

                        IAddress previousAddress = previousStateEvent.getStopAddress().getAddress();
                        if (previousAddress == null) {
                            // The previous stop was not at a valid address so we can't do much here.

                            continue;
                        }
                        IAddress address = stateEvent.getStopAddress().getAddress();
                        if (!previousAddress.equals(address) || address != null && !address.equals(previousAddress)) {
                            // The stop address has changed, so report this stop.

                            changedEvents.add(stateEvent);
                            changedEventIndexes.add(stateItr.previousIndex());
                        }
                    }
                }
            }

            // Process the changed events.

            boolean seenRunning = false;
            boolean seenStopped = false;
            for (IExecutionStatus stateEvent : changedEvents) {
                IExecutionContext execContext = stateEvent.getExecutionContext();
                if (stateEvent.isRunning()) {
                    seenRunning = true;
                    // The |= keeps a suppression the caller already asked for. The per-context
                    // flag comes from setSuppressRunningEvent after an automatic resume below.
                    suppressEvent |= state.suppressRunningEvent(execContext);
                    continue;
                }

                if (stateEvent.isStopped()) {
                    seenStopped = true;
                }
            }

            // Only a set of changes with at least one stop and no running status goes through the
            // stop logic.
            if (seenStopped && !seenRunning) {
                // Normal stop event.
                /*
                 * 1/. Pick the events giving the stop reason: stops due to a breakpoint, signal, completed function
                 * call or application end; failing that, stops due to an instruction step; failing that, any stop.
                 * 
                 * 2/. Run the stop filters and decide for each changed event whether its context is resumed, suspended
                 * for a semihosting operation or reported.
                 * 
                 * 3/. If no context is to be resumed, resume any unchanged context that asks for it.
                 * 
                 * 4/. Delete the temporary breakpoints that were hit, then resume, suspend or clean up.
                 */

                // STEP 1
                Set<IExecutionStatus> stopReasonEvents = new HashSet<IExecutionStatus>();
                for (IExecutionStatus stateEvent : changedEvents) {
                    if (stateEvent.isStoppedDueToBreakpoint() || stateEvent.isStoppedDueToSignal()
                        || stateEvent.isStoppedDueToCompletedFunctionCall() || stateEvent.isStoppedDueToApplicationEnd()) {
                        stopReasonEvents.add(stateEvent);
                    }
                }

                if (stopReasonEvents.isEmpty()) {
                    // No context stopped for an explicit reason, so use the ones that stopped due to a step.

                    for (IExecutionStatus stateEvent : changedEvents) {
                        if (stateEvent.isStoppedDueToInstructionStep()) {
                            stopReasonEvents.add(stateEvent);
                        }
                    }
                }

                if (stopReasonEvents.isEmpty()) {
                    // All these execution contexts stopped for some other reason, so use any stopped one.

                    for (IExecutionStatus stateEvent : changedEvents) {
                        if (stateEvent.isStopped()) {
                            stopReasonEvents.add(stateEvent);
                        }
                    }
                }

                // Make some decisions here

                // STEP 2
                boolean resume = true;
                boolean suspend = false;
                List<IExecutionContext> resumeExecContexts = new ArrayList<IExecutionContext>();
                // This call replaces statuses in changedEvents and stopReasonEvents with their
                // filtered versions, so both are read only after it. changedEventIndexes still
                // lines up because elements are replaced in place, never moved.
                List<IExecutionStatus> suppressedEvents = getSuppressedEvents(changedEvents, stopReasonEvents);
                ListIterator<IExecutionStatus> changedItr = changedEvents.listIterator();
                while (changedItr.hasNext()) {
                    IExecutionStatus stateEvent = changedItr.next();
                    IExecutionContext execContext = stateEvent.getExecutionContext();
                    int origIndex = changedEventIndexes.get(changedItr.previousIndex());

                    // A filter suppressed this stop.
                    if (suppressedEvents.contains(stateEvent)) {
                        // A suppressed stop is hidden. Its context is resumed if the resumer asks
                        // for it. Unless it is a semihosting stop, its status is reduced to a
                        // plain stopped status at its original index.
                        if (resumer.shouldResume(execContext)) {
                            resumeExecContexts.add(execContext);
                        }
                        if (!stateEvent.isSuspendedDueToSemihostingOperation()) {
                            event.getExecutionContextExecutionStatuses().set(
                                    origIndex,
                                    ExecutionStatusFactory.createStoppedStatus(stateEvent.getConnection(),
                                            stateEvent.getExecutionContext(), stateEvent.getStopAddress(),
                                            stateEvent.getRegisterSetKeys()));
                        }
                        continue;
                    }

                    // Any real stop turns resume off for the whole event. Contexts may still be
                    // queued in resumeExecContexts.
                    if (stateEvent.isStoppedDueToBreakpoint() || stateEvent.isStoppedDueToSignal()
                        || stateEvent.isStoppedDueToCompletedFunctionCall() || stateEvent.isStoppedDueToApplicationEnd()
                        || stateEvent.isPoweredDown() || stateEvent.isHeldInReset()) {
                        // A real stop: do not resume.
                        resume = false;
                    } else if (stateEvent.isStoppedDueToInstructionStep()) {
                        // A step stop is resumed only when it gave the stop reason, that is, when
                        // no context stopped for an explicit reason.
                        if (stopReasonEvents.contains(stateEvent)) {
                            if (resumer.shouldResume(execContext)) {
                                resumeExecContexts.add(execContext);
                            }
                        }
                    } else {
                        // Other stops are resumed when they did not give the stop reason. A
                        // semihosting stop that did give it suspends instead.
                        if (!stopReasonEvents.contains(stateEvent)) {
                            if (resumer.shouldResume(execContext)) {
                                resumeExecContexts.add(execContext);
                            }
                        } else if (stateEvent.isSuspendedDueToSemihostingOperation()) {
                            resume = false;
                            suspend = true;
                        }
                    }

                    // Replace the event.
                    event.getExecutionContextExecutionStatuses().set(origIndex, stateEvent);
                }

                // STEP 3
                if (resumeExecContexts.isEmpty()) {
                    // We have the situation here where no execution context has had a breakpoint & step etc issued on
                    // it, yet this has stopped. Something else must have stopped, or one of the running events is
                    // POSSIBLE erroneous. So figure out what to do.

                    for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                        if (changedEvents.contains(stateEvent)) {
                            continue;
                        }
                        IExecutionContext execContext = stateEvent.getExecutionContext();
                        if (resumer.shouldResume(execContext)) {
                            resumeExecContexts.add(execContext);
                            // This turns resume on even when a real stop cleared it in STEP 2,
                            // because nothing else was queued.
                            resume = true;
                        }
                    }
                }

                // STEP 4
                List<IExecutionStatus> events = event.getExecutionContextExecutionStatuses();
                // This list is built from the filtered statuses.
                List<IExecutionStatus> temporaryBreakpointEvents = getTemporaryBreakpointEvents(changedEvents);
                for (IExecutionStatus stateEvent : temporaryBreakpointEvents) {
                    // Only a stop on known breakpoints is reduced to a plain stopped status, and
                    // the hit breakpoints are deleted.
                    if (stateEvent.isStoppedDueToBreakpoint() && !stateEvent.isStoppedDueToUnknownBreakpoint()) {
                        replaceEvent(
                                events,
                                ExecutionStatusFactory.createStoppedStatus(stateEvent.getConnection(),
                                        stateEvent.getExecutionContext(), stateEvent.getStopAddress(),
                                        stateEvent.getRegisterSetKeys()));
                        for (IBreakpoint breakpoint : stateEvent.getStopBreakpoints()) {
                            ((IConnectionPrivateImplementation) stateEvent.getConnection()).internalDeleteBreakpoint(
                                    breakpoint, stateEvent.getExecutionContext());
                            state.removeDisabledBreakpoint(breakpoint);
                        }
                    }
                }

                // Resuming needs both the resume flag and at least one queued context.
                if (resume && !resumeExecContexts.isEmpty()) {
                    // Make sure that the event fires and the right operation is scheduled.

                    boolean suspended = false;
                    for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                        IExecutionContext execContext = stateEvent.getExecutionContext();

                        // Check to see is this was a stop requested by a tool.

                        boolean stopping = state.isStopping(execContext);

                        // A context that the connection holds suspended blocks the resume. Unless
                        // a tool is stopping it, every status is reported as a semihosting stop
                        // and the scan ends.
                        if (event.getConnection().isSuspended(execContext)) {
                            suspended = true;
                            if (!stopping) {
                                // Report all contexts as stopped for semihosting.
                                ListIterator<IExecutionStatus> allEvents = event.getExecutionContextExecutionStatuses()
                                        .listIterator();
                                while (allEvents.hasNext()) {
                                    IExecutionStatus origEvent = allEvents.next();
                                    allEvents.set(ExecutionStatusFactory.createStoppedSemiHostingStatus(
                                            origEvent.getConnection(), origEvent.getExecutionContext(),
                                            origEvent.getStopAddress(), origEvent.getRegisterSetKeys()));
                                }
                                break;
                            }
                        } else {
                            // A stop requested by a tool also blocks the resume. It is reported
                            // even if suppression was asked for earlier.
                            if (stopping) {
                                // Do not suppress this event because it stopped the process
                                suppressEvent = false;

                                // The stopped event was stopping the operation, so clean up here.

                                cleanup(event.getConnection(), execContext);
                                suspended = true;
                            }
                        }
                    }

                    if (!suspended) {
                        IExecutionContext resumeExecContext = null;
                        // A stepping context, forwards or back, is resumed in preference to the
                        // others, and the first one found wins. The break after the switch leaves
                        // the loop, while default moves on. peekInstructionAction must not return
                        // null here, since a switch on a null enum throws NullPointerException.
                        for (IExecutionContext ctx : resumeExecContexts) {
                            InstructionAction action = state.peekInstructionAction(ctx);
                            switch (action) {
                            case STEP:
                            case STEP_BACK: {
                                // The execution context is single stepping so just pick it.
                                resumeExecContext = ctx;
                                break;
                            }
                            default: {
                                continue;
                            }
                            }
                            break;
                        }
                        // Otherwise the first queued context is resumed. The RUN action of every
                        // other queued context is popped, as only one resume operation is started.
                        if (resumeExecContext == null) {
                            resumeExecContext = resumeExecContexts.get(0);
                            Iterator<IExecutionContext> ctxs = resumeExecContexts.listIterator(1);
                            while (ctxs.hasNext()) {
                                IExecutionContext ctx = ctxs.next();
                                InstructionAction act = state.peekInstructionAction(ctx);
                                if (act == InstructionAction.RUN) {
                                    // Pop this off the list.

                                    state.popInstructionAction(ctx);
                                }
                            }
                        }
                        // The stop is not reported because the target is being resumed. The flag
                        // set next decides whether the running event that follows is also hidden.
                        resumer.resumeOperation(resumeExecContext);
                        suppressEvent = true;
                        // do not report "another" running event if a running event is already on egress and contexts are
                        // in reset or power-down the last possible running event may be suppressed !
                        state.setSuppressRunningEvent(resumeExecContext,
                                suppressRunEvent(resumeExecContexts, changedEvents));
                    }
                } else if (suspend) {
                    // Any context not being stopped by a tool turns every status into a
                    // semihosting stop.
                    for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                        IExecutionContext execContext = stateEvent.getExecutionContext();

                        // Check to see is this was a stop requested by a tool.

                        boolean stopping = state.isStopping(execContext);

                        if (!stopping) {
                            // Report all contexts as stopped for semihosting.
                            ListIterator<IExecutionStatus> allEvents = event.getExecutionContextExecutionStatuses()
                                    .listIterator();
                            while (allEvents.hasNext()) {
                                IExecutionStatus origEvent = allEvents.next();
                                allEvents.set(ExecutionStatusFactory.createStoppedSemiHostingStatus(
                                        origEvent.getConnection(), origEvent.getExecutionContext(),
                                        origEvent.getStopAddress(), origEvent.getRegisterSetKeys()));
                            }
                        }
                    }
                } else {
                    // With no resume and no semihosting suspend, the stop is reported and the
                    // resumer cleans up every context.
                    for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                        IExecutionContext execContext = stateEvent.getExecutionContext();
                        cleanup(event.getConnection(), execContext);
                    }
                }
            } else if (seenRunning && !seenStopped) {
                /*
                 * All beginning to run: suppress the event if a running filter suppresses any of them.
                 */

                boolean ignoreRun = false;
                // Every changed status goes through the running filters, and one suppression hides
                // the whole event.
                for (IExecutionStatus stateEvent : changedEvents) {
                    ignoreRun |= ignoreRunningEvent(stateEvent);
                }
                if (ignoreRun) {
                    suppressEvent = true;
                }
            } else if (seenRunning && seenStopped) {
                /*
                 * A mixture of running and stopped events: clean up all the execution contexts.
                 */
                for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                    IExecutionContext execContext = stateEvent.getExecutionContext();
                    cleanup(event.getConnection(), execContext);
                }
            }

            // Remember the new states.
            for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                // The states are stored after the decisions, so the comparisons above always see
                // the states from before this event.
                executionStates.put(stateEvent.getExecutionContext(), stateEvent);
            }
            lastEventInconsistent = false;
        } else if (event.expectingConsistentState()) {
            // Something else is coming here, so only save the running states.
            for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                // Stopped statuses are not stored, so they are compared again when the consistent
                // event arrives. lastEventInconsistent is read by suppressRunEvent.
                if (stateEvent.isRunning()) {
                    executionStates.put(stateEvent.getExecutionContext(), stateEvent);
                }
            }
            lastEventInconsistent = true;
        } else {
            // It's inconsistent all of sudden, so we have to assume that something has gone wrong and
            // try and get a new state when we next consistently stop!!
            for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
                cleanup(event.getConnection(), stateEvent.getExecutionContext());
                executionStates.put(stateEvent.getExecutionContext(), stateEvent);
            }
            lastEventInconsistent = true;
        }

        // Where a context's state has not changed, send the previously sent status again, marked as unchanged.
        ListIterator<IExecutionStatus> stateIterator = event.getExecutionContextExecutionStatuses().listIterator();
        // A status counts as unchanged when it is the very object received for its context before
        // this event. It is then swapped for the status sent last time, marked unchanged. Removing
        // and then adding through the iterator keeps it at the same position.
        while (stateIterator.hasNext()) {
            IExecutionStatus stateEvent = stateIterator.next();
            IExecutionContext execContext = stateEvent.getExecutionContext();
            // previousSavedStates was copied before this event updated previousStates. A status
            // replaced above by a different object never matches here, so it is sent and recorded
            // as new.
            if (previousSavedStates.get(execContext) == stateEvent && previousSentStates.get(execContext) != null) {
                stateIterator.remove();
                IExecutionStatus sentState = previousSentStates.get(execContext);
                // This changes the stored object itself, so it stays marked unchanged if it is
                // sent again later.
                sentState.setStatusChanged(false);
                stateIterator.add(sentState);
            } else {
                previousSentStates.put(execContext, stateEvent);
            }
        }

        // True tells the caller not to forward the event. The event's status list has been
        // modified in place either way.
        return suppressEvent;
    }

    /**
     * Determine whether the given event can be determined to be stepping off a breakpoint at the execution address.
     * 
     * @param stateEvent the state event.
     * @return true if stopped due to a breakpoint, or if a step has stopped at an enabled breakpoint.
     * @throws FeatureNotSupportedException when a needed feature is not supported.
     */
    private boolean determineStopOnBreakpoint(IExecutionStatus stateEvent) throws FeatureNotSupportedException,
        DebugException {
        // A breakpoint stop, or a step that lands on an enabled breakpoint, sets the step-off
        // flag. Any other stop clears it.
        if (stateEvent.isStoppedDueToBreakpoint()) {
            return true;
        }

        if (stateEvent.isStoppedDueToInstructionStep()) {
            IConnection connection = stateEvent.getConnection();
            // Determine if there is a breakpoint at the given address.

            IAddress address = stateEvent.getStopAddress().getAddress();
            return breakpointAtAddress(connection, address);
        }

        return false;
    }

    /**
     * Replace an existing event with another one.
     * 
     * @param events The existing events to change.
     * @param event the state event to replace that event.
     */
    private void replaceEvent(List<IExecutionStatus> events, IExecutionStatus event) {
        // Only the first status for the context is replaced. Nothing changes when the context is
        // absent.
        IExecutionContext execContext = event.getExecutionContext();
        ListIterator<IExecutionStatus> eventItr = events.listIterator();
        while (eventItr.hasNext()) {
            IExecutionStatus stateEvent = eventItr.next();
            if (execContext.equals(stateEvent.getExecutionContext())) {
                eventItr.set(event);
                break;
            }
        }
    }

    /**
     * Get a list of events that were stopped due to a temporary breakpoint.
     * 
     * @param states the execution states.
     * @return the list of events that were stopped due to temporary breakpoints.
     * @throws DebugException
     */
    private List<IExecutionStatus> getTemporaryBreakpointEvents(List<IExecutionStatus> states) throws DebugException {
        List<IExecutionStatus> temporaryEvents = new ArrayList<IExecutionStatus>();
        for (IExecutionStatus stateEvent : states) {
            // A breakpoint stop counts only when its context has no pending instruction actions
            // and every breakpoint it stopped on is temporary or a marker.
            if (stateEvent.isStoppedDueToBreakpoint()) {
                IExecutionContext execContext = stateEvent.getExecutionContext();
                if (!state.hasPendingInstructionActions(execContext)
                    && isTemporaryBreakpoint(stateEvent.getStopBreakpoints())) {
                    temporaryEvents.add(stateEvent);
                }
            }
        }
        return temporaryEvents;
    }

    /**
     * Determine whether the given breakpoints are temporary breakpoints.
     * 
     * @param breakpoints the breakpoints that the target stopped on.
     * @return true of the stop on that breakpoint was a stop on a temporary breakpoint.
     * @throws PropertyException when a breakpoint property is in error.
     * @throws DebugException
     */
    private boolean isTemporaryBreakpoint(List<IBreakpoint> breakpoints) throws PropertyException, DebugException {
        // An empty breakpoint list counts as temporary.
        for (IBreakpoint breakpoint : breakpoints) {
            if (!isTemporaryBreakpoint(breakpoint)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine whether the given breakpoint is a temporary or marker breakpoint.
     * 
     * @param breakpoint the breakpoint that the target stopped on.
     * @return true of the stop on that breakpoint was a stop on a temporary breakpoint.
     * @throws PropertyException when a breakpoint property is in error.
     * @throws DebugException
     */
    private boolean isTemporaryBreakpoint(IBreakpoint breakpoint) throws PropertyException, DebugException {
        BreakpointProperties props = breakpoint.getBreakpointProperties();
        // contains is checked before getProperty, so a missing property counts as not temporary.
        if (props.contains(TemporaryBreakpointProperties.IS_TEMPORARY)
            && props.getProperty(TemporaryBreakpointProperties.IS_TEMPORARY)) {
            return true;
        }

        if (props.contains(BreakpointProperties.MARKER_BREAKPOINT)
            && props.getProperty(BreakpointProperties.MARKER_BREAKPOINT)) {
            return true;
        }

        return false;
    }

    /**
     * Get a list of events to be suppressed. The {@code execStatuses} list is updated with the filtered events, and
     * unsuppressed events in {@code stopReasonEvents} are replaced by their filtered versions.
     * 
     * @param execStatuses The current execution statuses.
     * @param stopReasonEvents The mutable list of stop reason events.
     * @return a list of suppressed events.
     * @throws DebugException
     */
    private List<IExecutionStatus> getSuppressedEvents(List<IExecutionStatus> execStatuses,
        Set<IExecutionStatus> stopReasonEvents) throws DebugException {
        List<IExecutionStatus> suppressedEvents = new ArrayList<IExecutionStatus>();
        // Filters run in ascending priority value. Each stopped status passes through every filter
        // in turn and sees the previous filter's output. Once a status is suppressed, later
        // filters skip it.
        for (IExecutionStatusFilter filter : stopFilters.listFilters()) {
            ListIterator<IExecutionStatus> eventItr = execStatuses.listIterator();
            while (eventItr.hasNext()) {
                IExecutionStatus stateEvent = eventItr.next();
                if (stateEvent.isStopped() && !suppressedEvents.contains(stateEvent)) {
                    ExecutionStatusFilterResult result = filter.filterStatus(stateEvent);
                    IExecutionStatus filteredEvent = result.getExecutionStatus();
                    if (filteredEvent != stateEvent) {
                        // Replace the stopped status.

                        eventItr.set(filteredEvent);
                    }
                    if (result.isSuppressed()) {
                        suppressedEvents.add(filteredEvent);
                        // The resume is set up from the status before filtering. The suppressed
                        // list holds the filtered status, which is the one now in execStatuses and
                        // so the one STEP 2 finds.
                        resumer.setupResumeOperation(stateEvent.getExecutionContext());
                    } else {
                        // Make sure we remember the new event.
                        if (stopReasonEvents.contains(stateEvent)) {
                            stopReasonEvents.remove(stateEvent);
                            stopReasonEvents.add(filteredEvent);
                        }
                    }
                }
            }
        }
        return suppressedEvents;
    }

    /**
     * Can this running event be safely ignored.
     * 
     * @param event the execution context that has just started running
     * @return true if this event can be ignored.
     * @throws DebugException
     */
    private boolean ignoreRunningEvent(IExecutionStatus event) throws DebugException {
        // Each filter sees the previous filter's output, and the first suppression ends the chain.
        // With no filters, nothing is ignored.
        for (IExecutionStatusFilter filter : runningFilters.listFilters()) {
            ExecutionStatusFilterResult result = filter.filterStatus(event);
            if (result.isSuppressed()) {
                return true;
            }
            event = result.getExecutionStatus();
        }
        return false;
    }

    private void cleanup(IConnection connection, IExecutionContext execContext) throws DebugException {
        resumer.cleanup(execContext);
    }

    /**
     * Should the running event be suppressed.
     */
    private boolean suppressRunEvent(List<IExecutionContext> resumeContexts, List<IExecutionStatus> changedEvents) {
        // Suppress when a queued context has an operation action or pending instruction actions,
        // unless a changed context is leaving reset or power-down. Example: resuming A with a
        // pending step gives true. If B was last sent as held in reset and now stops, the result
        // is false.
        boolean suppress = false;

        for (IExecutionContext context : resumeContexts) {
            IExecutionStatus previous = executionStates.get(context);

            // A context already running after an inconsistent event means an event was missed.
            // Scanning stops here, so later contexts cannot turn suppression on.
            if (previous != null && previous.isRunning() && lastEventInconsistent) {
                break; // we missed a previous event, so definitely report the running
            }

            if (state.getOperationAction(context) != null || state.hasPendingInstructionActions(context)) {
                suppress = true; // until further evidence this is safe, suppress this running event
            }
        }

        for (IExecutionStatus changed : changedEvents) {
            // Contexts still in reset, powered down or paused do not affect the result.
            if (changed.isHeldInReset() || changed.isPoweredDown() || changed.isPaused()) {
                continue;
            }

            IExecutionStatus previous = previousSentStates.get(changed.getExecutionContext());
            if (previous == null) {
                continue;
            }
            if (previous.isHeldInReset() || previous.isPoweredDown()) {
                // the context was last reported in reset or power-down, so report the running event
                suppress = false;
                break;
            }
        }

        return suppress;
    }

    /**
     * Add a stop filter into the list of filters.
     * 
     * @param filter the filter to add to the list.
     * @param priority the priority of this filter.
     */
    public void addStopFilter(IExecutionStatusFilter filter, IFilterPriority priority) {
        stopFilters.add(filter, priority);
    }

    /**
     * Remove a stop filter from the list of filters.
     * 
     * @param filter the filter to remove from the list.
     */
    public void removeStopFilter(IExecutionStatusFilter filter) {
        stopFilters.remove(filter);
    }

    /**
     * Add a running filter into the list of filters.
     * 
     * @param filter the filter to add to the list.
     * @param priority the priority of this filter.
     */
    public void addRunningFilter(IExecutionStatusFilter filter, IFilterPriority priority) {
        runningFilters.add(filter, priority);
    }

    /**
     * Remove a running filter from the list of filters.
     * 
     * @param filter the filter to remove from the list.
     */
    public void removeRunningFilter(IExecutionStatusFilter filter) {
        runningFilters.remove(filter);
    }

    @Override
    public void observeEvent(IEvent event) {
        if (event instanceof ResetEvent) {
            // After a reset every status is treated as new: nothing matches by identity, and
            // nothing is re-sent as unchanged. lastEventInconsistent is left as it is.
            executionStates.clear();
            previousStates.clear();
            previousSentStates.clear();
        } else if (event instanceof UserBreakpointAddedEvent) {
            // A context sitting at the address of a newly added breakpoint has to step off it.
            IConnection connection = event.getConnection();

            // A failure on one context ends the whole scan and leaves the remaining contexts
            // unmarked.
            try {
                UserBreakpointEvent breakpointEvent = (UserBreakpointEvent) event;
                List<IUserAddressBreakpoint> addressBreakpoints = breakpointEvent.getBp().listUnderlyingBreakpoints();
                for (IExecutionContext execContext : connection.listActiveExecutionContexts()) {
                    IAddress address = connection.getExecutionState().getExecutionAddress(execContext);
                    for (IUserAddressBreakpoint addressBreakpoint : addressBreakpoints) {
                        if (address.equals(addressBreakpoint.getAddress())) {
                            state.setStepOffBreakpoint(execContext, true);
                        }
                    }
                }
            } catch (RegisterException ree) {
                ;
            } catch (FeatureNotSupportedException fnse) {
                ;
            } catch (DebugException e) {
                ;
            }
        }
    }

    /**
     * Determine whether there is an enabled breakpoint (software or hardware) at the given address.
     * 
     * @param connection the connection to search on.
     * @param address the address to find a breakpoint at.
     * @return true if there is a breakpoint at that address, false otherwise.
     * @throws DebugException thrown when a breakpoint cannot be found.
     */
    private boolean breakpointAtAddress(IConnection connection, IAddress address) throws DebugException {
        // A stop without a valid address never matches a breakpoint.
        if (address == null) {
            return false;
        }

        for (IBreakpoint breakpoint : connection.getBreakpointControl().listBreakpoints()) {
            if (!breakpoint.isEnabled()) {
                continue;
            }

            // The hardware address condition is preferred. The software one is used only when
            // there is none.
            IBreakpointCondition<IAddress> condition = breakpoint
                    .findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
            if (condition == null) {
                condition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
            }

            if (condition != null) {
                IAddress breakAddress = condition.getValue();
                if (address.equals(breakAddress)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The filter entry.
     */
    static class FilterEntry implements Comparable<FilterEntry> {
        private final IExecutionStatusFilter filter;
        private final IFilterPriority priority;

        FilterEntry(IExecutionStatusFilter filter, IFilterPriority priority) {
            this.filter = filter;
            this.priority = priority;
        }

        IFilterPriority getPriority() {
            return priority;
        }

        IExecutionStatusFilter getFilter() {
            return filter;
        }

        @Override
        public int compareTo(FilterEntry o) {
            // Lower priority values sort first. Only the priority is compared, so equals treats
            // entries with the same priority as equal, whatever their filter.
            return ((Integer) priority.getPriority()).compareTo(o.getPriority().getPriority());
        }

        @Override
        public int hashCode() {
            return priority.hashCode() ^ (filter.hashCode() << 7);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FilterEntry) {
                FilterEntry p = (FilterEntry) o;
                if (compareTo(p) == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The filter iterator.
     */
    static class FilterIterator implements Iterator<IExecutionStatusFilter> {

        private IExecutionStatusFilter next;
        private List<FilterEntry> filterEntries;
        private Iterator<FilterEntry> iterator;

        /**
         * The next filter is fetched ahead, so hasNext needs no lookahead. A null filter in the
         * list ends the iteration early.
         */
        public FilterIterator(List<FilterEntry> filterEntries) {
            this.filterEntries = filterEntries;
            // Iterating a CopyOnWriteArrayList works on a snapshot. Filters added or removed
            // during filtering take effect on the next pass.
            iterator = this.filterEntries.iterator();
            next = getNext();
        }

        private IExecutionStatusFilter getNext() {
            if (iterator.hasNext()) {
                return iterator.next().getFilter();
            }
            return null;
        }

        @Override
        public boolean hasNext() {
            if (next != null) {
                return true;
            }
            return false;
        }

        @Override
        public IExecutionStatusFilter next() {
            if (!hasNext())
                throw new NoSuchElementException();

            IExecutionStatusFilter result = next;
            next = getNext();
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * The filter list.
     */
    static class FilterList extends ArrayList<FilterEntry> {
        /**
         * Entries are kept here, sorted by priority, rather than in the inherited list.
         */
        final List<FilterEntry> filters = new CopyOnWriteArrayList<FilterEntry>();

        /**
         * Add a filter into the list of filters.
         * 
         * @param filter the filter being added to the list.
         * @param priority the priority of the filter being added to the list.
         */
        void add(IExecutionStatusFilter filter, IFilterPriority priority) {
            // The sorted copy gives the expected position as a cross-check. Collections.sort is
            // stable, so the appended entry lands after entries of equal priority.
            List<FilterEntry> filtersCopy = new ArrayList<FilterEntry>(filters);
            FilterEntry entry = new FilterEntry(filter, priority);
            // The new entry goes after existing entries of equal priority. Example: with
            // priorities [1, 3, 3, 5], adding 3 finds one of the 3s, and the loop moves past the
            // run to index 3, giving [1, 3, 3, new 3, 5]. Adding 4 is not found, the search
            // returns -4, and i becomes 3.
            int i = Collections.binarySearch(filters, entry);
            filtersCopy.add(entry);
            Collections.sort(filtersCopy);
            int expected = findEntry(filtersCopy, entry);
            if (i < 0) {
                i = -(i + 1);
            } else {
                while (i < filters.size()) {
                    if (filters.get(i).getPriority().getPriority() == entry.getPriority().getPriority()) {
                        i++;
                    } else {
                        break;
                    }
                }
            }
            filters.add(i, entry);
            int actual = findEntry(filters, entry);
            // This is thrown after the insert, so the entry stays in filters.
            if (expected != actual) {
                throw new RuntimeException("List out of order");
            }
        }

        /**
         * Find the entry
         * 
         * @param list the list to find the entry in.
         * @param entry the entry to find
         * @return the index of the found entry, -1 if not found.
         */
        private int findEntry(List<FilterEntry> list, FilterEntry entry) {
            int found = -1;
            for (int j = 0; j < list.size(); j++) {
                // Entries are located by identity hash rather than equals, because equals matches
                // any entry of the same priority.
                if (System.identityHashCode(list.get(j)) == System.identityHashCode(entry)) {
                    found = j;
                    break;
                }
            }
            return found;
        }

        /**
         * Remove a given filter from the list of filters.
         * 
         * @param filter the filter to remove from the list.
         */
        void remove(IExecutionStatusFilter filter) {
            for (int i = 0; i < filters.size(); i++) {
                FilterEntry candidateFilter = filters.get(i);
                // Entries are matched by the filter's equals, not by priority.
                if (filter.equals(candidateFilter.getFilter())) {
                    filters.remove(i);
                    i--;
                }
            }
        }

        /**
         * List all the execution status filters in this list.
         * 
         * @return an iterable representing the sorted list of filters.
         */
        Iterable<IExecutionStatusFilter> listFilters() {
            return new Iterable<IExecutionStatusFilter>() {
                @Override
                public Iterator<IExecutionStatusFilter> iterator() {
                    // Each call creates a new iterator over the list as it is at that moment.
                    return new FilterIterator(filters);
                }
            };
        }
    }
}
