package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Tracks the run-control state of execution contexts and lets threads block until that state
 * changes. connect must be called before the listing methods are used, and disconnect removes the
 * registrations that connect made. The wait methods return once the state condition holds. The
 * timed variant stops the context before throwing on timeout or cancellation.
 */
public interface IExecutionStateController
{
    /**
     * List the execution contexts that the connection knows about. This method will return new contexts as they
     * appear.
     *
     * @return The list of operating systems contexts.
     */
    List<IExecutionContext> listActiveExecutionContexts()
        throws DebugException;

    /**
     * List all the execution contexts that the connection knows about. The method will return new contexts as they
     * appear.
     *
     * @return The list of all known contexts.
     */
    List<IExecutionContext> listAllExecutionContexts()
        throws DebugException;

    /**
     * List the clusters the connection knows about.
     *
     * @return The list of clusters.
     */
    List<IExecutionContextCluster> listAllClusters()
        throws DebugException;

    /**
     * Get the state of the provided execution context.
     *
     * @param execContext The execution context whose state to retrieve.
     * @return The execution state.
     * @see #waitForStateToChangeTo(IExecutionContext, RunControlExecutionState)
     */
    RunControlExecutionState getExecutionState(@NonNull IExecutionContext execContext);

    /**
     * Set the state of the provided execution context.
     *
     * @param execContext The execution context whose state to set.
     * @param execState The new execution state
     */
    void setExecutionState(@NonNull IExecutionContext execContext, @NonNull RunControlExecutionState execState);


    /**
     * Thread blocking - Wait for the current execution state to change from the provided state.
     *
     * @param execContext The context to wait.
     * @param executionState The state in which a change is expected.
     * @see #getExecutionState(IExecutionContext)
     * @see #waitForStateToChangeTo(IExecutionContext, RunControlExecutionState)
     */
    void waitForStateToChangeFrom(IExecutionContext execContext, RunControlExecutionState executionState)
        throws DebugException;


    /**
     * Thread blocking - Wait for the current execution state to change to one of the provided states.
     *
     * @param execContext The context to wait.
     * @param executionStates The states to test for.
     * @see #getExecutionState(IExecutionContext)
     * @see #waitForStateToChangeFrom(IExecutionContext, RunControlExecutionState)
     */
    void waitForStateToChangeTo(IExecutionContext execContext, List<RunControlExecutionState> executionStates)
        throws DebugException;

    /**
     * Thread blocking - Wait for the current execution state to change to the provided state, up to the timeout time.
     * If the timeout is reached or the wait is cancelled, the context is stopped and an exception is thrown.
     *
     * @param execContext The context to wait.
     * @param executionState The state to test for.
     * @param timeout The maximum time to wait in milliseconds
     * @param cancelChecker to test if the wait should be canceled
     * @see #getExecutionState(IExecutionContext)
     * @see #waitForStateToChangeFrom(IExecutionContext, RunControlExecutionState)
     */
    void waitForStateToChangeTo(IExecutionContext execContext, RunControlExecutionState executionState, long timeout,
            ICancelChecker cancelChecker) throws DebugException;

    /**
     * Thread blocking - Wait for the current execution state to change to the provided state.
     *
     * @param execContext The context to wait.
     * @param executionState The state to test for.
     * @see #getExecutionState(IExecutionContext)
     * @see #waitForStateToChangeFrom(IExecutionContext, RunControlExecutionState)
     */
    void waitForStateToChangeTo(IExecutionContext execContext, RunControlExecutionState executionState)
        throws DebugException;

    /**
     * Connect to the target host
     * 
     * This method collects any information required from the target to do execution state operations
     * 
     * @param targetConnection The target connection providing the execution context support
     */
    void connect(ITargetConnection targetConnection) throws DebugException;

    /**
     * Disconnect from the target host device
     * 
     * This method removes all listeners/monitors set up when connected
     * 
     */
    void disconnect() throws DebugException;

}
