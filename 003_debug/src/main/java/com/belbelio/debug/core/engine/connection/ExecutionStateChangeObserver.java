/*
 * Turns each ExecutionStateChangedEvent into run-control states kept by the execution state
 * controller, one context at a time. For each status in the event, the first matching flag is
 * used, checked in this order: terminated, running, stopped, held in reset, powered down, paused.
 * The stopped case also clears the stopping flag in the run control's shared state. A status that
 * matches none of these flags leaves that context's state unchanged.
 */
package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControl;
import com.belbelio.debug.core.engine.connection.runcontrol.IExecutionStateController;
import com.belbelio.debug.core.engine.connection.runcontrol.RunControlExecutionState;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * This observer updates the run control execution state of each execution
 * context when its execution state changes
 */
public class ExecutionStateChangeObserver implements IEventObserver<ExecutionStateChangedEvent>
{

    private final IExecutionStateController executionStateController;
    private final ConnectionRunControl runControl;

    public ExecutionStateChangeObserver(IExecutionStateController executionStateController,
        ConnectionRunControl runControl)
    {
        this.executionStateController = executionStateController;
        this.runControl = runControl;
    }

    @Override
    public void observeEvent(ExecutionStateChangedEvent event)
    {
        // An event that still expects a consistent state but is not yet in one is skipped
        // entirely, so interim statuses never overwrite stored states; for example,
        // consistent=false with expecting=true does nothing.
        if (event.isConsistentState() || !event.expectingConsistentState())
        {
            for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses())
            {
                // for each execution context in the event
                IExecutionContext execContext = stateEvent.getExecutionContext();

                // Read before any update so the stopped branch can tell whether the context was
                // already SUSPENDED before this event.
                RunControlExecutionState currentState = executionStateController
                    .getExecutionState(execContext);

                // The order of the checks matters: a status reporting several flags takes the
                // first match, so terminated wins over stopped.
                if (stateEvent.isTerminated())
                {
                    executionStateController.setExecutionState(execContext,
                        RunControlExecutionState.TERMINATED);
                }
                else if (stateEvent.isRunning())
                {
                    executionStateController.setExecutionState(execContext,
                        RunControlExecutionState.RUNNING);
                }
                else if (stateEvent.isStopped())
                {
                    // execution has now stopped, so clear the stopping flag
                    runControl.state.setStopping(execContext, false);

                    // A SUSPENDED context keeps that state when it stops; any other prior state
                    // becomes STOPPED.
                    if (currentState != RunControlExecutionState.SUSPENDED)
                    {
                        executionStateController.setExecutionState(execContext,
                            RunControlExecutionState.STOPPED);
                    }
                }
                else if (stateEvent.isHeldInReset())
                {
                    executionStateController.setExecutionState(execContext,
                        RunControlExecutionState.HELD_IN_RESET);
                }
                else if (stateEvent.isPoweredDown())
                {
                    executionStateController.setExecutionState(execContext,
                        RunControlExecutionState.POWERED_DOWN);
                }
                else if (stateEvent.isPaused())
                {
                    executionStateController.setExecutionState(execContext,
                        RunControlExecutionState.PAUSED);
                }
            }
        }
    }
}
