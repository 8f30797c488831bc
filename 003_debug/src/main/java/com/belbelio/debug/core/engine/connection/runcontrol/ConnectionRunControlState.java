package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 *I represent the state of a IConnectionRunControl. 
 */
public class ConnectionRunControlState {

	/**
	 * Unlike the other fields, this set is shared by all execution contexts.
	 */
	private final Set<IBreakpoint> disabledBreakpoints = new HashSet<IBreakpoint>();

	// (EXAMPLE: a step sent to the target, and the subsequent running event should not be sent to client, use map for Multicore)
	private final Map<IExecutionContext, Boolean> suppressRunningEvent = new HashMap<IExecutionContext, Boolean>();
	
	// source location of the current source operation (use map for Multicore)
    private final Map<IExecutionContext, ISourceLocation> sourceLocation = new HashMap<IExecutionContext, ISourceLocation>();
    
	// number of pending operations (use map for Multicore)
    private final Map<IExecutionContext, Integer> numberOfOperations = new HashMap<IExecutionContext, Integer>();
    
    // Queue of explicit instruction actions still to be issued for each context
    // (use map for Multicore) 
    private final Map<IExecutionContext, Queue<InstructionAction>> instructionActions = new HashMap<IExecutionContext, Queue<InstructionAction>>();


    // after issuing a run/step command, keeps track of the last operation issued
    // (use map for Multicore) 	
	private final Map<IExecutionContext, InstructionAction> operationAction = new HashMap<IExecutionContext, InstructionAction>();
	
	// (use map for Multicore) 
	private final Map<IExecutionContext, Boolean> isStopping = new HashMap<IExecutionContext, Boolean>();
	
	// whether we are waiting for a context to stop (use map for Multicore) 
	private final Map<IExecutionContext, Boolean> waitForStop = new HashMap<IExecutionContext, Boolean>();
	
	/**
	 * Not cleared by cleanup, so a value set here outlives it.
	 */
	private final Map<IExecutionContext, Boolean> stepOffBreakpoint=new HashMap<IExecutionContext, Boolean>();
	
	
	public ConnectionRunControlState() {
	}

	/**
	 * Return the set of breakpoints disabled momentarily
	 */
	public Set<IBreakpoint> getDisabledBreakpoints() {
		// Returns the live set, so changes made by the caller change this state.
		return this.disabledBreakpoints;
	}

	/**
	 * Add the specified breakpoint to the set of disabled breakpoints
	 */
	public void addDisabledBreakpoint(IBreakpoint breakpoint) {
		this.disabledBreakpoints.add(breakpoint);
	}

	/**
	 * Remove the specified breakpoint from the set of disabled breakpoints. Nothing
	 * happens if the breakpoint is not already in the set
	 */
	public void removeDisabledBreakpoint(IBreakpoint breakpoint) {
		// Matches by identity, not equals, so a distinct but equal breakpoint object stays in the
		// set.
		Iterator<IBreakpoint> iter = this.disabledBreakpoints.iterator();
		IBreakpoint next;
		while (iter.hasNext()) {
			next = iter.next();
			if (next == breakpoint)
				iter.remove();
		}
	}
	
	

	/** 
	 * Clears the set of disabled breakpoints.
	 */
	public void clearDisabledBreakpoints() {
		disabledBreakpoints.clear();
	}
	
	public void setStepOffBreakpoint(IExecutionContext execContext,boolean value){
		stepOffBreakpoint.put(execContext,value);
	}
	
	public boolean stepOffBreakpoint(IExecutionContext execContext){
		Boolean ret=stepOffBreakpoint.get(execContext);
		return ret==null ? false : ret;
	}

	public void setSuppressRunningEvent(IExecutionContext execContext, boolean suppressRunningEvent) {
		this.suppressRunningEvent.put(execContext, suppressRunningEvent);
	}
	
	public boolean suppressRunningEvent(IExecutionContext execContext) {
		Boolean suppress = suppressRunningEvent.get(execContext);    		
		return suppress == null ? false : suppress; 
	}

	/**
	 * 
	 * @param execContext
	 * @param sourceLocation - can be null for operations with memory location as the input argument 
	 */
    public void setSourceLocation(IExecutionContext execContext, ISourceLocation sourceLocation) {
    	this.sourceLocation.put(execContext, sourceLocation);
    }
    
    public ISourceLocation getSourceLocation(IExecutionContext execContext) {
    	return sourceLocation.get(execContext);
    }
	
	public void setNumberOfOperations(IExecutionContext execContext, int numberOfOperations) {
		this.numberOfOperations.put(execContext, numberOfOperations);
	}
	
	/**
	 * 0 for a context never set, or after cleanup.
	 */
	public int getNumberOfOperations(IExecutionContext execContext) {
        Integer operations = this.numberOfOperations.get(execContext);
		return operations == null ? 0 : operations.intValue();
	}
	
	public void setStopping(IExecutionContext execContext, boolean stopping) {
		isStopping.put(execContext, stopping);
	}
	
	public boolean isStopping(IExecutionContext execContext) {
		Boolean stopping = isStopping.get(execContext);
		return stopping == null ? false : stopping.booleanValue();
	}

	/**
	 * Throws NullPointerException if nothing was ever pushed for the context, and
	 * NoSuchElementException if its queue is empty. Check hasPendingInstructionActions first.
	 */
	public InstructionAction popInstructionAction(IExecutionContext execContext) {
		return instructionActions.get(execContext).remove();
	}
	
	public InstructionAction peekInstructionAction(IExecutionContext execContext) {
		Queue<InstructionAction> actions = instructionActions.get(execContext);
		return actions == null ? null : actions.peek();
	}

	/**
	 * First in, first out: actions are added at the tail and popped from the head. The queue is
	 * created on first push.
	 */
	public void pushInstructionAction(IExecutionContext execContext, InstructionAction action) {
		Queue<InstructionAction> actions = instructionActions.get(execContext);
		if (actions == null) {
			actions = new ArrayDeque<InstructionAction>();
			instructionActions.put(execContext, actions);
		}
		actions.add(action);
	}

	public boolean hasPendingInstructionActions(IExecutionContext execContext) {
		Queue<InstructionAction> actions = instructionActions.get(execContext);
		return actions == null ? false : actions.size() != 0;
	}

	/**
	 * The emptied queue stays in the map, so later pops throw NoSuchElementException, not
	 * NullPointerException.
	 */
	public void clearInstructionActions(IExecutionContext execContext) {
		Queue<InstructionAction> actions = instructionActions.get(execContext);
		if (actions != null) {
			actions.clear();
		}
	}

	public InstructionAction getOperationAction(IExecutionContext execContext) {
		return operationAction.get(execContext);
	}
	
	public void setOperationAction(IExecutionContext execContext, InstructionAction operationAction) {
		this.operationAction.put(execContext, operationAction);
	}

	public boolean waitForStop(IExecutionContext execContext) {
		Boolean waitForStop = this.waitForStop.get(execContext);
		return waitForStop == null ? false : waitForStop.booleanValue();
	}
	
	public void setWaitForStop(IExecutionContext execContext, boolean waitForStop) {
		this.waitForStop.put(execContext, waitForStop);
	}
	
	/**
	 * Source locations, operation actions, step-off flags and disabled breakpoints are kept across
	 * cleanup.
	 */
	public void cleanup() {
		instructionActions.clear();
		numberOfOperations.clear();
		suppressRunningEvent.clear();
		// make sure to clean these truth values up as well
		waitForStop.clear();
		isStopping.clear();
	}
}
