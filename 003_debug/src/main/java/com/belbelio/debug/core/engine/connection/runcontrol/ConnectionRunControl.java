/*
 * Drives execution of one target connection: free running, instruction stepping, source line and
 * statement stepping, stepping over and out, stopping, and suspending and resuming individual
 * execution contexts. Most operations first check that the context is stopped and nothing is
 * cancelled. They then record the requested action and count in the shared
 * ConnectionRunControlState (and, for source steps, in SourceState) and hand off to a Resumer that
 * resumes the target. Completion is seen through events: enableEventHandling registers an
 * ExecutionStateChangedHandler that carries a prioritized chain of stop and running filters, and
 * callers that asked to wait block on the execution state controller. When a start fails, the
 * previous execution state is restored and the resumer is cleaned up for that context before the
 * exception is rethrown.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.breakpoints.BreakpointStopFilter;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionAddressChangedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.execution.IResumer;
import com.belbelio.debug.core.interfaces.execution.IReverseRunControl;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.execution.ITask;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.execution.TimeOutException;
import com.belbelio.debug.core.interfaces.image.ImageLoadedEvent;
import com.belbelio.debug.core.interfaces.image.ImageUnloadedEvent;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Constructed with only the connection; stepping state and filters are shared with helper objects
 * that receive either this instance or the connection.
 */
public class ConnectionRunControl implements IRunControl
{
    /**
     * Accepted end states for stepOver and stepOut when the caller waits: either STOPPED or
     * SUSPENDED ends the wait.
     */
    private static final List<RunControlExecutionState> STOPPED_SUSPENDED = Arrays.asList(RunControlExecutionState.STOPPED, RunControlExecutionState.SUSPENDED);
    /**
     * Accepted end states for run with wait, so a context that terminates ends the wait as well as
     * one that stops.
     */
    private static final List<RunControlExecutionState> STOPPED_TERMINATED = Arrays.asList(RunControlExecutionState.STOPPED, RunControlExecutionState.TERMINATED);
    private static Log log = LogFactory.getLog(ConnectionRunControl.class);
    /**
     * All target access, state changes and event management go through this connection; the
     * resumer, the step criteria factory and the breakpoint stop filter are built on it too.
     */
    final IConnectionPrivateImplementation connection;
    /**
     * Per-context operation bookkeeping (action stack, operation action, count, source location,
     * stopping flag), shared with the resumer, the state-change handler and the breakpoint stop
     * filter.
     */
    public final ConnectionRunControlState state = new ConnectionRunControlState();
    /**
     * Per-context settings for source-level steps (number of lines or statements, step criteria,
     * step option, restart instruction), filled by the stepLines family before a single
     * instruction step starts.
     */
    final SourceState sourceState = new SourceState();
    /**
     * Reported by isWaiting; set true when a run blocks for its end state, and cleared by stop and
     * by runWithTimeout once the stop arrives.
     */
    private boolean waiting = false;
    private Resumer resumer;
    private final StepCriteriaFactory stepCriteriaFactory;
    /**
     * Defaults to ALL_CONTEXTS and is refreshed from the connection in enableEventHandling; only
     * that mode adds the SuppressStopFilter.
     */
    private IExecutionContextSupport.ExecutionMode runControlState = IExecutionContextSupport.ExecutionMode.ALL_CONTEXTS;
    /**
     * Built in the constructor, so addStopFilter and removeStopFilter work even before
     * enableEventHandling subscribes it to events.
     */
    private ExecutionStateChangedHandler exectionStateChangedHandler;
    /**
     * Null until enableEventHandling, which passes it to the resumer and registers it both as an
     * image load and unload observer and as a stop filter.
     */
    private CatchFilter catchFilter;

    /**
     * Connection <code>IRunControl</code> implementation constructor.
     * @param connection The <code>{@link IConnectionPrivateImplementation}</code> on which the given
     * run control operates.
     */
    public ConnectionRunControl(IConnectionPrivateImplementation connection) throws DebugException
    {
        // Order matters: the Resumer needs state and sourceState, which are initialized at
        // declaration, and the handler needs the Resumer, so it is built last. No events are
        // subscribed here.
        this.connection = connection;
        this.stepCriteriaFactory = new StepCriteriaFactory(connection);
        this.resumer = new Resumer(connection, state, sourceState);
        this.exectionStateChangedHandler = new ExecutionStateChangedHandler(state, resumer);
    }

    public void enableEventHandling() throws DebugException
    {
        // The mode is read at enable time rather than at construction, since it decides below
        // whether a SuppressStopFilter is added.
        runControlState = connection.getExecutionContextSupport().getExecutionMode();
        IEventManager manager = connection.getEventManager();
        BreakpointStopFilter breakpointStopFilter = new BreakpointStopFilter(connection, state);
        InstructionFilter instructionFilter = new InstructionFilter(this);
        InstructionCountFilter instructionCountFilter = new InstructionCountFilter(this);
        OperationCountFilter operationCountFilter = new OperationCountFilter(this);
        SourceFilter sourceFilter = new SourceFilter(this);
        SourceCountFilter sourceCountFilter = new SourceCountFilter(this);
        SuppressRunFilter suppressRunFilter = new SuppressRunFilter(this);

        // Created before registration so that the resumer holds the same instance that later
        // receives image events and stop statuses.
        catchFilter = new CatchFilter(this);
        resumer.setCatchFilter(catchFilter);

        if (this.runControlState == IExecutionContextSupport.ExecutionMode.ALL_CONTEXTS)
        {
            SuppressStopFilter suppressStopFilter = new SuppressStopFilter(this);
            exectionStateChangedHandler.addStopFilter(suppressStopFilter, FilterPriorities.BP_COALESCE);
        }
        // The handler is the handler for state-change events but only an observer for reset and
        // address-change events; the reset observer is registered before it.
        manager.addEventObserver(ResetEvent.class, new ResetObserver(this));
        manager.addEventHandler(ExecutionStateChangedEvent.class, exectionStateChangedHandler);
        manager.addEventObserver(ResetEvent.class, exectionStateChangedHandler);
        manager.addEventObserver(ExecutionAddressChangedEvent.class, exectionStateChangedHandler);
        manager.addEventObserver(ImageLoadedEvent.class, catchFilter);
        manager.addEventObserver(ImageUnloadedEvent.class, catchFilter);
        // Priorities group the stop filters: breakpoint and suppress-stop at BP_COALESCE, the
        // instruction, count, source and catch filters at RUNCONTROL, and the single running
        // filter at OS_ABSTRACTION.
        exectionStateChangedHandler.addStopFilter(breakpointStopFilter, FilterPriorities.BP_COALESCE);
        exectionStateChangedHandler.addStopFilter(instructionFilter, FilterPriorities.RUNCONTROL);
        exectionStateChangedHandler.addStopFilter(instructionCountFilter, FilterPriorities.RUNCONTROL);
        exectionStateChangedHandler.addStopFilter(operationCountFilter, FilterPriorities.RUNCONTROL);
        exectionStateChangedHandler.addStopFilter(sourceFilter, FilterPriorities.RUNCONTROL);
        exectionStateChangedHandler.addStopFilter(sourceCountFilter, FilterPriorities.RUNCONTROL);
        exectionStateChangedHandler.addStopFilter(catchFilter, FilterPriorities.RUNCONTROL);
        exectionStateChangedHandler.addRunningFilter(suppressRunFilter, FilterPriorities.OS_ABSTRACTION);
    }

    /**
     * Example: run(ctx, true) pushes RUN with count 1, resumes, waits until the state leaves
     * ABOUT_TO_RUN, and then blocks until STOPPED or TERMINATED. With wait false it returns as
     * soon as ABOUT_TO_RUN has been left.
     */
    @Override
    public void run(IExecutionContext execContext, boolean wait) throws DebugException,
    ExecutionException, TargetException
    {
        shouldPerform(execContext);
        if (log.isDebugEnabled())
        {
            log.debug("Run " + connection.getName()); //$NON-NLS-1$
        }
        // Cached stack frames describe the stopped state, so they are discarded before the target
        // moves.
        connection.getStackContext().getStackWalker().invalidateStack();
        try
        {
            // Only probes that the target connection offers run control; the result is unused. A
            // DebugException here becomes a 'go not supported' ExecutionException before any state
            // is touched.
            connection.getTargetConnection().getRunControl();
        }
        catch (DebugException e)
        {
            throw new ExecutionException(Messages.TARGET_DOES_NOT_SUPPORT_GO);
        }
        // Saved so that a failed start can put the context back into its previous state.
        RunControlExecutionState execState = connection.getExecutionStateController().getExecutionState(execContext);
        try
        {
            //We must not access the target whilst in an event since it cannot respond so we join with the event thread
            startOperation(execContext, InstructionAction.RUN, 1);
            connection.getEventManager().join();

            //Wait for the state to actually change to running, otherwise our caller cannot reliably know when it is
            connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.ABOUT_TO_RUN);

            if (wait)
            {
                connection.getEventManager().join();
                // Set only when the caller blocks; it stays true after this wait returns until
                // stop or runWithTimeout clears it.
                waiting = true;
                connection.getExecutionStateController().waitForStateToChangeTo(execContext, STOPPED_TERMINATED);
            }
        }
        catch (DebugException ex)
        {
            // The restore and cleanup also cover failures during the joins and waits, not only
            // during the resume.
            connection.getExecutionStateController().setExecutionState(execContext, execState);
            cleanup(execContext);
            throw ex;
        }
    }

    /**
     * Unlike run, this pushes RUN without recording an operation action or count and calls the
     * resumer directly. It always blocks: first until the state leaves ABOUT_TO_RUN, then until
     * STOPPED, bounded by timeout and the cancel checker.
     */
    @Override
    public void runWithTimeout(IExecutionContext execContext, ICancelChecker cancelChecker, long timeout)
    throws TimeOutException, OperationCancelledException, ExecutionException, DebugException
    {
        shouldPerform(execContext);
        if (log.isDebugEnabled())
        {
            log.debug("Run " + connection.getName()); //$NON-NLS-1$
        }
        try
        {
            //Fail fast on caller if we know go is not implemented.
            connection.getTargetConnection().getRunControl();
        }
        catch (DebugException e)
        {
            throw new ExecutionException(Messages.TARGET_DOES_NOT_SUPPORT_GO);
        }
        // Here the run-control probe comes before the stack is invalidated, so an unsupported
        // target leaves the cached stack in place.
        connection.getStackContext().getStackWalker().invalidateStack();
        RunControlExecutionState execState = connection.getExecutionStateController().getExecutionState(execContext);
        try
        {
            state.pushInstructionAction(execContext, InstructionAction.RUN);
            resumer.resumeOperation(execContext);
            waiting = true;
            connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.ABOUT_TO_RUN);
            connection.getExecutionStateController().waitForStateToChangeTo(execContext, RunControlExecutionState.STOPPED, timeout, cancelChecker);
            // Reached only when the stop arrives normally; any exception leaves waiting at true.
            waiting = false;
        }
        catch (DebugException ex)
        {
            connection.getExecutionStateController().setExecutionState(execContext, execState);
            cleanup(execContext);
            throw ex;
        }
    }

    /**
     * Mirror of run using RUN_BACK. It probes for reverse run control, reports a missing one with
     * the same 'go not supported' message, and with wait blocks only until STOPPED.
     */
    public void reverseRun(IExecutionContext execContext, boolean wait) throws DebugException
    {
        shouldPerform(execContext);
        if (log.isDebugEnabled())
        {
            log.debug("Run " + connection.getName()); //$NON-NLS-1$
        }
        connection.getStackContext().getStackWalker().invalidateStack();
        try
        {
            connection.getTargetConnection().getReverseRunControl();
        }
        catch (DebugException e)
        {
            throw new ExecutionException(Messages.TARGET_DOES_NOT_SUPPORT_GO);
        }
        RunControlExecutionState execState = connection.getExecutionStateController().getExecutionState(execContext);
        try
        {
            //We must not access the target whilst in an event since it cannot respond so we join with the event thread
            startOperation(execContext, InstructionAction.RUN_BACK, 1);
            connection.getEventManager().join();

            //Wait for the state to actually change to running, otherwise our caller cannot reliably know when it is
            connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.ABOUT_TO_RUN);

            if (wait)
            {
                connection.getEventManager().join();
                waiting = true;
                connection.getExecutionStateController().waitForStateToChangeTo(execContext, RunControlExecutionState.STOPPED);
            }
        }
        catch (DebugException ex)
        {
            connection.getExecutionStateController().setExecutionState(execContext, execState);
            cleanup(execContext);
            throw ex;
        }
    }

    /**
     * Always throws before any check or state change, naming IReverseRunControl as unsupported by
     * this class.
     */
    public void runBackWithTimeout(IExecutionContext execContext, ICancelChecker cancelChecker, long timeout)
    throws TimeOutException, OperationCancelledException, DebugException
    {
        //Reverse Run not implemented.
        throw new FeatureNotSupportedException(IReverseRunControl.class, ConnectionRunControl.class);
    }


    /**
     * Zero or negative counts do nothing once the stopped and cancel checks pass. Only the resume
     * is inside the restore-and-cleanup handler; exceptions from the waits below propagate without
     * restoring state.
     */
    public void step(IExecutionContext execContext, int numberOfSteps, boolean wait) throws DebugException,
    ExecutionException, TargetException
    {
        shouldPerform(execContext);
        if (log.isDebugEnabled())
        {
            log.debug("Step " + connection.getName()); //$NON-NLS-1$
        }
        if (numberOfSteps > 0)
        {
            connection.getStackContext().getStackWalker().invalidateStack();
            RunControlExecutionState execState = connection.getExecutionStateController().getExecutionState(execContext);

            try
            {
                // Example: step(ctx, 3, true) records STEP with count 3 in state, resumes once,
                // and then waits until STOPPED.
                startOperation(execContext, InstructionAction.STEP, numberOfSteps);
            }
            catch (DebugException ex)
            {
                connection.getExecutionStateController().setExecutionState(execContext, execState);
                cleanup(execContext);
                throw ex;
            }

            //Wait for the state to actually change to running.
            //Otherwise our caller cannot reliably know when it is, if this method returns early
            //and any check for running is done from the event thread.
            connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.ABOUT_TO_RUN);

            if (wait)
            {
                connection.getExecutionStateController().waitForStateToChangeTo(execContext, RunControlExecutionState.STOPPED);
            }
        }
    }

    /**
     * Same flow as step, using STEP_BACK; it does not probe for reverse run control before
     * starting.
     */
    public void reverseStep(IExecutionContext execContext, int numberOfSteps, boolean wait) throws DebugException
    {
        shouldPerform(execContext);
        if (log.isDebugEnabled())
        {
            log.debug("Step " + connection.getName()); //$NON-NLS-1$
        }
        if (numberOfSteps > 0)
        {
            connection.getStackContext().getStackWalker().invalidateStack();

            RunControlExecutionState execState = connection.getExecutionStateController().getExecutionState(execContext);

            try
            {
                startOperation(execContext, InstructionAction.STEP_BACK, numberOfSteps);
            }
            catch (DebugException ex)
            {
                connection.getExecutionStateController().setExecutionState(execContext, execState);
                cleanup(execContext);
                throw ex;
            }

            //Wait for the state to actually change to running.
            //Otherwise our caller cannot reliably know when it is, if this method returns early
            //and any check for running is done from the event thread.
            connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.ABOUT_TO_RUN);

            if (wait)
            {
                connection.getExecutionStateController().waitForStateToChangeTo(execContext, RunControlExecutionState.STOPPED);
            }
        }
    }

    /**
     * Unlike step, this has no positive-count guard and no restore-and-cleanup on failure;
     * numberOfSteps goes straight into the recorded operation. With wait it returns on STOPPED or
     * SUSPENDED.
     */
    public void stepOver(IExecutionContext execContext, int numberOfSteps, boolean wait) throws DebugException,
    ExecutionException, TargetException
    {
        shouldPerform(execContext);
        if (log.isDebugEnabled())
        {
            log.debug("Step over " + connection.getName()); //$NON-NLS-1$
        }
        connection.getStackContext().getStackWalker().invalidateStack();

        startOperation(execContext, InstructionAction.STEP_OVER, numberOfSteps);

        //Wait for the state to actually change to running.
        //Otherwise our caller cannot reliably know when it is, if this method returns early
        //and any check for running is done from the event thread.
        connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.ABOUT_TO_RUN);

        if (wait)
        {
            connection.getExecutionStateController().waitForStateToChangeTo(execContext, STOPPED_SUSPENDED);
        }
    }

    /**
     * Counts of zero or less do nothing. The stack is not invalidated here, and failures propagate
     * without restoring state; with wait, STOPPED or SUSPENDED ends the wait.
     */
    public void stepOut(IExecutionContext execContext, int numStepOut, boolean wait) throws DebugException
    {
        shouldPerform(execContext);
        if (numStepOut > 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("StepOut " + connection.getName()); //$NON-NLS-1$
            }
            startOperation(execContext, InstructionAction.STEP_OUT, numStepOut);
            //Wait for the state to actually change to running.
            //Otherwise our caller cannot reliably know when it is, if this method returns early
            //and any check for running is done from the event thread.
            connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.ABOUT_TO_RUN);

            if (wait)
            {
                connection.getExecutionStateController().waitForStateToChangeTo(execContext, STOPPED_SUSPENDED);
            }
        }
    }

    /**
     * Three paths: a suspended context is completed into a stop by a synthetic stopped event, a
     * terminated context is an error, and a running context is stopped through the target's stop
     * control. A context that is already stopped, or a target with no stop control, returns
     * without any change.
     */
    @Override
    public void stop(IExecutionContext execContext) throws DebugException, ExecutionException
    {
        // Cleared first, so isWaiting reports false even if this call then fails.
        waiting = false;
        connection.checkConnected();

        if (log.isDebugEnabled())
        {
            log.debug("Stop " + connection.getName()); //$NON-NLS-1$
        }
        if (connection.isSuspended(execContext))
        {
            // The shared operation state is cleared before the stop is requested.
            state.cleanup();
            connection.getTargetConnection().getStopControl().stop(execContext);
            // The context is moved to SUSPENDED_ABOUT_TO_STOP before stopSuspended sends its
            // event; the wait below ends once the state changes from it.
            connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.SUSPENDED_ABOUT_TO_STOP);
            stopSuspended(execContext);

            //Wait for the state to actually change to stopped.
            //Otherwise our caller cannot reliably know when it is, if this method returns early
            //and any check for running is done from the event thread.
            connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.SUSPENDED_ABOUT_TO_STOP);

            // If the state settled on anything other than STOPPED, the stopping flag set by
            // stopSuspended is cleared and the call fails.
            if (!connection.isStopped(execContext))
            {
                state.setStopping(execContext, false);
                throw new ExecutionException(Messages.UNABLE_TO_STOP);
            }
        }
        else
        {
            if (connection.isTerminated(execContext))
            {
                throw new ExecutionException(Messages.APPLICATION_TERMINATED);
            }
            if (connection.isStopped(execContext) == false)
            {
                // The stop control is probed on its own, so a target without one makes stop a
                // silent no-op for a running context instead of an error.
                boolean hasStop = false;
                try
                {
                    connection.getTargetConnection().getStopControl();
                    hasStop = true;
                }
                catch (DebugException e)
                {
                }
                if (hasStop)
                {
                    state.cleanup();
                    // The stopping flag and ABOUT_TO_STOP are set before the request is sent, and
                    // both are undone if the request throws.
                    state.setStopping(execContext, true);
                    RunControlExecutionState execState = connection.getExecutionStateController().getExecutionState(execContext);
                    connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.ABOUT_TO_STOP);
                    try
                    {
                        connection.getTargetConnection().getStopControl().stop(execContext);
                    }
                    catch (DebugException ex)
                    {
                        state.setStopping(execContext, false);
                        connection.getExecutionStateController().setExecutionState(execContext, execState);
                        throw ex;
                    }

                    //Wait for the state to actually change to stopped.
                    //Otherwise our caller cannot reliably know when it is, if this method returns early
                    //and any check for running is done from the event thread.
                    connection.getExecutionStateController().waitForStateToChangeFrom(execContext, RunControlExecutionState.ABOUT_TO_STOP);

                    // After the wait only RUNNING counts as failure; any other resulting state is
                    // accepted.
                    if (connection.isRunning(execContext))
                    {
                        state.setStopping(execContext, false);
                        throw new ExecutionException(Messages.UNABLE_TO_STOP);
                    }
                }
            }
        }
    }


    /**
     * Records the current source location and stores the line count, criteria and option in
     * sourceState, then starts a single instruction STEP; step repeats the stopped and cancel
     * checks. Example: stepLines(ctx, 2, opt, true) stores 2 as the number of source operations,
     * while the instruction step count is 1.
     */
    public void stepLines(IExecutionContext execContext, int numberOfLines, StepOption stepOption, boolean wait) throws DebugException
    {
        shouldPerform(execContext);
        if (numberOfLines > 0)
        {
            connection.getStackContext().getStackWalker().invalidateStack();
            state.setSourceLocation(execContext, getExecutionSourceLocation(execContext));
            sourceState.setNumberOfSourceOperations(execContext, numberOfLines);
            sourceState.setSourceStepCriteria(execContext, stepCriteriaFactory.lineStepCriteria);
            sourceState.setStepUntilObservationPoint(execContext, false);
            sourceState.setSourceStepOption(execContext, stepOption);
            sourceState.setSourceRestartInstruction(execContext, InstructionAction.STEP);
            step(execContext, 1, wait);
        }
    }

    /**
     * Precondition for starting an operation: the context must be stopped and no operation
     * cancelled. Either check can throw, which aborts the caller before any state changes.
     */
    private void shouldPerform(IExecutionContext execContext) throws DebugException
    {
        connection.checkedStopped(execContext);
        connection.checkOperationCancelled();
    }

    /**
     * Same setup as stepLines, but with statement step criteria.
     */
    public void stepStatements(IExecutionContext execContext, int numberOfStatements, StepOption stepOption, boolean wait) throws DebugException
    {
        shouldPerform(execContext);
        if (numberOfStatements > 0)
        {
            connection.getStackContext().getStackWalker().invalidateStack();
            state.setSourceLocation(execContext, getExecutionSourceLocation(execContext));
            sourceState.setNumberOfSourceOperations(execContext, numberOfStatements);
            sourceState.setSourceStepCriteria(execContext, stepCriteriaFactory.statementStepCriteria);
            sourceState.setStepUntilObservationPoint(execContext, false);
            sourceState.setSourceStepOption(execContext, stepOption);
            sourceState.setSourceRestartInstruction(execContext, InstructionAction.STEP);
            step(execContext, 1, wait);
        }
    }

    /**
     * Line step over: the restart instruction is STEP_OVER and the start goes through stepOver
     * with count 1, so with wait it ends on STOPPED or SUSPENDED.
     */
    public void stepOverLines(IExecutionContext execContext, int numberOfLines, StepOption stepOption, boolean wait) throws DebugException
    {
        shouldPerform(execContext);
        if (numberOfLines > 0)
        {
            connection.getStackContext().getStackWalker().invalidateStack();
            state.setSourceLocation(execContext, getExecutionSourceLocation(execContext));
            sourceState.setNumberOfSourceOperations(execContext, numberOfLines);
            sourceState.setSourceStepCriteria(execContext, stepCriteriaFactory.lineStepOverCriteria);
            sourceState.setStepUntilObservationPoint(execContext, false);
            sourceState.setSourceStepOption(execContext, stepOption);
            sourceState.setSourceRestartInstruction(execContext, InstructionAction.STEP_OVER);
            stepOver(execContext, 1, wait);
        }
    }

    /**
     * Statement variant of stepOverLines, using the statement step-over criteria.
     */
    public void stepOverStatements(IExecutionContext execContext, int numberOfStatements, StepOption stepOption, boolean wait) throws DebugException
    {
        shouldPerform(execContext);
        if (numberOfStatements > 0)
        {
            connection.getStackContext().getStackWalker().invalidateStack();


            state.setSourceLocation(execContext, getExecutionSourceLocation(execContext));
            sourceState.setNumberOfSourceOperations(execContext, numberOfStatements);
            sourceState.setSourceStepCriteria(execContext, stepCriteriaFactory.statementStepOverCriteria);
            sourceState.setStepUntilObservationPoint(execContext, false);
            sourceState.setSourceStepOption(execContext, stepOption);
            sourceState.setSourceRestartInstruction(execContext, InstructionAction.STEP_OVER);
            stepOver(execContext, 1, wait);
        }
    }

    /**
     * Marks the context SUSPENDED without calling the target's stop control, then has the resumer
     * prepare the operation that unSuspend may resume later.
     */
    @Override
    public void suspend(IExecutionContext execContext) throws DebugException
    {
        connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.SUSPENDED);
        resumer.setupResumeOperation(execContext);
    }

    /**
     * Acts only on a suspended context. A stopped, non-suspended context is left as it is, and any
     * other state is reported as running.
     */
    @Override
    public void unSuspend(IExecutionContext execContext) throws ExecutionException
    {
        if (connection.isSuspended(execContext))
        {
            /*
             * If we are unsuspending a context, whilst others in the group are suspended,
             * then we simply place the context into a 'STOPPED' state, and update the UI.
             */
            if (otherContextsSuspended(execContext))
            {
                connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.STOPPED);
            }
            else
            {
                try
                {
                    // The resumer decides whether the suspended operation continues; otherwise the
                    // context is turned into a stop the same way stop handles a suspended context.
                    if (resumer.shouldResume(execContext))
                    {
                        resumer.resumeOperation(execContext);
                    }
                    else
                    {
                        connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.SUSPENDED_ABOUT_TO_STOP);
                        stopSuspended(execContext);
                    }
                }
                catch (DebugException e)
                {
                    // A cleanup failure is only logged, so the caller sees the original failure
                    // wrapped as RUN_FAILED with an empty argument.
                    try
                    {
                        cleanup(execContext);
                    }
                    catch (DebugException de)
                    {
                        log.debug("Cleanup after failed run control operation failed", de); //$NON-NLS-1$
                    }
                    throw new ExecutionException(Messages.RUN_FAILED.format(""), e); //$NON-NLS-1$
                }
            }
        }
        else if (!connection.isStopped(execContext))
        {
            throw new ExecutionException(Messages.TARGET_RUNNING);
        }
    }

    /**
     * True when any active context other than execContext (compared with equals) is suspended. A
     * DebugException while listing or checking ends the scan and returns what was found so far,
     * which is false if nothing was found.
     */
    private boolean otherContextsSuspended(IExecutionContext execContext)
    {
        boolean othersSuspended = false;
        try
        {
            for (IExecutionContext context: connection.listActiveExecutionContexts())
            {
                if (context.equals(execContext) == false)
                {
                    if (connection.isSuspended(context))
                    {
                        othersSuspended = true;
                    }
                }
            }
        }
        catch (DebugException e)
        {
        }
        return othersSuspended;
    }

    /**
     * Builds a stopped status for every active context, not only execContext, each with its
     * current execution address and register set keys, and sends them as one
     * ExecutionStateChangedEvent. The stopping flag is set only for execContext. Example: with
     * three active contexts the event carries three statuses.
     */
    private void stopSuspended(IExecutionContext execContext) throws DebugException
    {
        List<IExecutionContext> contexts = connection.listActiveExecutionContexts();
        List<IExecutionStatus> events = new ArrayList<IExecutionStatus>(contexts.size());

        state.setStopping(execContext, true);
        for (IExecutionContext context: contexts)
        {
            events.add(ExecutionStatusFactory.createStoppedStatus(connection, context,
                                                                  new NonLazyAddress(connection.getExecutionState().getExecutionAddress(context)),
                                                                  connection.getRegisterContext(context).getRegisterSetKeys()));
        }
        ExecutionStateChangedEvent event = new ExecutionStateChangedEvent(connection, events, true, true);
        connection.getEventSource().sendEvent(event);
    }

    /**
     * The action is pushed onto the per-context stack and is also recorded as the current
     * operation with its count; runWithTimeout does only the push.
     */
    private void setupOperation(IExecutionContext execContext, InstructionAction action, int count)
    {
        state.pushInstructionAction(execContext, action);
        state.setOperationAction(execContext, action);
        state.setNumberOfOperations(execContext, count);
    }

    /**
     * Setup comes before resuming, so the state already holds the action and count when the target
     * starts.
     */
    private void startOperation(IExecutionContext execContext, InstructionAction action, int count)
    throws DebugException
    {
        setupOperation(execContext, action, count);
        resumer.resumeOperation(execContext);
    }


    @Override
    public boolean isWaiting()
    {
        return waiting;
    }


    /**
     * Delegates to the resumer; the start methods call it after restoring the execution state when
     * they fail.
     */
    public void cleanup(IExecutionContext execContext) throws DebugException
    {
        resumer.cleanup(execContext);
    }

    public void removeTemporaryBreakpoints(IExecutionContext context) throws DebugException
    {
        resumer.removeTemporaryBreakpoints(context);
    }

    //this will get the source location for the executing context
    private ISourceLocation getExecutionSourceLocation(IExecutionContext execContext) throws DebugException
    {
        // Maps the context's current execution address through the resumer; the source-step
        // methods store the result as the starting location.
        return resumer.getSourceLocation(connection.getExecutionState().getExecutionAddress(execContext));
    }

    public IBreakpoint createTemporaryBreakpointAtAddress(IExecutionContext context, IAddress breakAddress, IInstructionSet instSet) throws DebugException
    {
        return resumer.createExecContextSpecificTemporaryBreakpoint(context, breakAddress, instSet);
    }

    @Override
    public IResumer getResumer()
    {
        return resumer;
    }

    /**
     * Runs task with the context stopped and, if it was running or powered down, lets it run again
     * afterwards. If the connection is not connected, the task is not run at all.
     */
    public void stopAndExecute(final IExecutionContext execContext, final ITask task) throws DebugException
    {
        if (!connection.isConnected())
        {
            return;
        }

        if (connection.isRunning(execContext) || connection.isPoweredDown(execContext))
        {
            // We must not access the target whilst in an event since it cannot respond
            // so we join with the event thread.
            final AtomicBoolean finished = new AtomicBoolean(false);
            // Acts on the first event in which every status is stopped, held in reset, powered
            // down or paused; an event with no statuses qualifies, because isStopped starts as
            // true. The filter removes itself, runs the task, marks the context STOPPED and calls
            // run without waiting. It returns null for every event it sees.
            IEventFilter<ExecutionStateChangedEvent> filter = new IEventFilter<ExecutionStateChangedEvent>()
            {
                @Override
                public ExecutionStateChangedEvent filterEvent(ExecutionStateChangedEvent event) throws DebugException
                {
                    boolean isStopped = true;
                    for (IExecutionStatus state : event.getExecutionContextExecutionStatuses())
                    {
                        isStopped &= state.isStopped() || state.isHeldInReset() || state.isPoweredDown() || state.isPaused();
                    }
                    if (isStopped)
                    {
                        try
                        {
                            connection.getEventManager().removeEventFilter(ExecutionStateChangedEvent.class, this);
                            task.execute();
                            connection.getEventManager().join();
                            connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.STOPPED);
                            connection.getRunControl().run(execContext, false);
                        }
                        finally
                        {
                            // Runs even if the task or the restart throws, so events-only mode
                            // always ends and the waiting loop below is released.
                            connection.getEventManager().setEventsOnly(false);
                            finished.set(true);
                        }
                    }
                    return null;
                }
            };
            // Events-only mode is switched on before the filter is added; each failure path below
            // removes the filter and switches the mode off again.
            connection.getEventManager().setEventsOnly(true);
            connection.getEventManager().addEventFilter(ExecutionStateChangedEvent.class, filter, FilterPriorities.RUN_CONTROL_SUPPORT);
            // A suspended context is stopped by sending the synthetic stopped event, not by
            // calling the target's stop control.
            if (connection.isSuspended(execContext))
            {
                try
                {
                    stopSuspended(execContext);
                }
                catch (DebugException ex)
                {
                    connection.getEventManager().removeEventFilter(ExecutionStateChangedEvent.class, filter);
                    connection.getEventManager().setEventsOnly(false);
                    throw ex;
                }
            }
            else
            {
                try
                {
                    connection.getTargetConnection().getStopControl().stop(execContext);
                }
                catch (DebugException ex)
                {
                    connection.getEventManager().removeEventFilter(ExecutionStateChangedEvent.class, filter);
                    connection.getEventManager().setEventsOnly(false);
                    throw ex;
                }
            }

            // We might be waiting to receive a stopped event
            // so make sure that we join with the event thread.
            synchronized (connection)
            {
                // Blocks on the connection's monitor until the filter sets finished, joining the
                // event thread before the first check and after each wake-up. An interrupt becomes
                // OperationCancelledException, and the filter stays registered in that case.
                connection.getEventManager().join();
                while (!finished.get())
                {
                    try
                    {
                        connection.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        throw new OperationCancelledException(ie);
                    }
                    connection.getEventManager().join();
                }
            }
        }
        else
        {
            // When the context is neither running nor powered down, the task runs at once on the
            // calling thread and no run follows.
            task.execute();
        }
    }

    @Override
    public void addStopFilter(IExecutionStatusFilter filter, IFilterPriority filterPriority)
    {
        // Filters added here go into the same handler as those registered by enableEventHandling,
        // ordered by the given priority.
        exectionStateChangedHandler.addStopFilter(filter, filterPriority);
    }

    @Override
    public void removeStopFilter(IExecutionStatusFilter filter)
    {
        exectionStateChangedHandler.removeStopFilter(filter);
    }
}
