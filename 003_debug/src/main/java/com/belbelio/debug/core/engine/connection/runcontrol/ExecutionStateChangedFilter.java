/*
 * Keeps the execution state controller in step with the contexts the target reports, each time an
 * execution-state-changed event passes through. filterEvent compares the contexts listed in the
 * event with those the controller holds, removes the ones that disappeared, and adds the new ones
 * with a state taken from their status. Along the way every reported context gets a number from
 * the connection, and a stopped context has its register-set keys stored in the register
 * controller. The event itself is returned unchanged.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.registers.RegisterSetStateController;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.math.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Updates the state controller with the execution contexts created or destroyed since the last
 * ExecutionStateChangedEvent, and passes the event on unchanged
 */
public class ExecutionStateChangedFilter implements IEventFilter<ExecutionStateChangedEvent> {

	private final ExecutionStateController stateController;
	private final IConnectionPrivateImplementation connection;
	
	/***
	 * Construct a new change filter
	 * @param stateController the execution context state controller for the connection
	 */
	public ExecutionStateChangedFilter(IConnectionPrivateImplementation connection, ExecutionStateController stateController) {
		this.stateController = stateController;
		this.connection = connection;
	}
	

	@Override
	public ExecutionStateChangedEvent filterEvent(ExecutionStateChangedEvent event) throws DebugException  {
		
		// Get the current execution contexts held by the state controller
		List<IExecutionContext> oldExecutionContexts = stateController.listActiveExecutionContexts();
		   		
		// Generate a list of current contexts
		// get status for all current running execution context
		List<IExecutionStatus> currentexecStatuses = event.getExecutionContextExecutionStatuses();
		List<IExecutionContext> currentExecContexts = new ArrayList<IExecutionContext>();
        // Maps each reported context to its status so the new-context loop can find it later. If a
        // context is reported twice, the later status wins.
        Map<IExecutionContext,IExecutionStatus> statusMap = new HashMap<IExecutionContext,IExecutionStatus>();
        RegisterSetStateController registerController = connection.getRegisterSetStateController();
        
        for (IExecutionStatus stateEvent : currentexecStatuses) {
            IExecutionContext execContext = stateEvent.getExecutionContext();
            // Called for every reported context, including ones the controller already holds, not
            // only for new ones.
            connection.assignExecutionContextNumber(execContext);
            currentExecContexts.add(execContext);
            statusMap.put(execContext,stateEvent);
            // Register-set keys are refreshed for every stopped context, whether it is new or
            // already known.
            if (stateEvent.isStopped()) {
                registerController.setContextRegisterSetKeys(execContext, stateEvent.getRegisterSetKeys());
            }
        }
      
        // Work out some deltas
        Set<IExecutionContext> newExecutionContexts = new TreeSet<IExecutionContext>(Sets.less(currentExecContexts, oldExecutionContexts));
        // Contexts held before but no longer reported. For example, old {A, B} and current {B, C}
        // give dead {A} and new {C}, and the new set is a TreeSet, so new contexts are added in
        // sorted order.
        Set<IExecutionContext> deadExecutionContexts = Sets.less(oldExecutionContexts, currentExecContexts);        
        		        
       
        // Remove old contexts
        for (IExecutionContext context : deadExecutionContexts) {
        	// Dead contexts are removed before any new ones are added.
        	stateController.removeExecutionContext(context);
        }
        
        // Add new contexts
        for (IExecutionContext context : newExecutionContexts) {
        	
        	stateController.addExecutionContext(context);
        	
           // The status is always present, because every new context comes from the reported list.
           // The checks run in the order running, paused, powered down, held in reset, terminated,
           // stopped, and the first match wins; a status matching none of them gets no state set
           // here.
           IExecutionStatus status = statusMap.get(context);
                   	
        	// Set the context execution state
        	if (status.isRunning()) {
        		stateController.setExecutionState(context, RunControlExecutionState.RUNNING);
        	} else if (status.isPaused()) {
        		stateController.setExecutionState(context, RunControlExecutionState.PAUSED);        		
        	} else if (status.isPoweredDown()) {    
        		stateController.setExecutionState(context, RunControlExecutionState.POWERED_DOWN);	    		          
        	} else if (status.isHeldInReset()) {
        		stateController.setExecutionState(context, RunControlExecutionState.HELD_IN_RESET);
        	} else if (status.isTerminated()) {
        		stateController.setExecutionState(context, RunControlExecutionState.TERMINATED);
        	} else if (status.isStopped()) {
        		stateController.setExecutionState(context, RunControlExecutionState.STOPPED);
        	}
        }
        // The same event object goes on, so anything after this filter sees it as it arrived.
        return event;            

	}
}
