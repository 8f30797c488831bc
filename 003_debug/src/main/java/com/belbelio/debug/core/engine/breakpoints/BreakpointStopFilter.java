/*
 * Filters stop events before they are reported. It re-enables breakpoints that run control had
 * temporarily disabled, then gathers the breakpoints behind the stop: those the event reports plus
 * any other enabled breakpoint whose execution-address condition equals the stop address. Each
 * candidate's stop filters may reject it; the event is then rewritten as a breakpoint stop, a
 * plain stop or an unknown-breakpoint stop. It is suppressed when every candidate was rejected and
 * the shared run control state is not waiting for a stop.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControlState;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.breakpoints.AggregateBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class BreakpointStopFilter implements IExecutionStatusFilter
{
	private final IConnection connection;
	/**
	 * Shared with run control; it supplies the temporarily disabled breakpoints and the
	 * waiting-for-stop check.
	 */
	private final ConnectionRunControlState state;

	public BreakpointStopFilter(IConnection connection, ConnectionRunControlState state) throws DebugException 
	{
		this.connection = connection;
		this.state = state;
	}
	
	@Override
	public ExecutionStatusFilterResult filterStatus(IExecutionStatus event) throws DebugException
	{
	    IExecutionContext execContext = event.getExecutionContext();
	    
	    // Runs for every status, before anything else, so breakpoints disabled for a step come
	    // back on whatever caused the stop.
	    for(IBreakpoint breakpoint : state.getDisabledBreakpoints())
	    {
	        // We've finished temporarily disabling this breakpoint. Make sure the state reflects this.
	        breakpoint.enable(execContext);
	        breakpoint.getBreakpointProperties().setNotifyOnEnableDisable(true);
	    }
	    
	    // The list is cleared only after every breakpoint in it has been re-enabled.
	    state.clearDisabledBreakpoints();
	    
        List<IBreakpoint> breakpoints =  new ArrayList<IBreakpoint>();
        
        if (event.isStoppedDueToBreakpoint())
        {
            breakpoints = event.getStopBreakpoints();
        }
        
        ILazyableAddress address = event.getStopAddress();
        
        // look for further enabled breakpoints at the stop address
        if (event.isStoppedDueToBreakpoint() || event.isStoppedDueToInstructionStep())
        {
            IAddress stopAddress = address.getAddress();
            // A stop address that cannot be determined skips the extra search.
            if (stopAddress != null)
            {
    	        for (IBreakpoint breakpoint : connection.getBreakpointControl().listBreakpoints())
    	        {
    	            if (breakpoint.isEnabled())
    	            {
    	                // A selected hardware execution condition is used first; the software one
    	                // is looked up only when no hardware condition is selected.
    	                IBreakpointCondition<IAddress> condition = breakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
    	                if (condition == null)
                        {
                            condition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
                        }
                        if (condition != null)
                        {
                            IAddress breakAddress = condition.getValue();
                            // A breakpoint is added at most once, and only if its address matches
                            // and matchesConditions accepts it for this event.
                            if (stopAddress.equals(breakAddress)
                                    && matchesConditions(breakpoint, event)
                                    && (!breakpoints.contains(breakpoint)))
                            {
                                breakpoints.add(breakpoint);
                            }
                        }
    	            }
    	        }
            }
        }
        
        // now we check if these breakpoints actually should stop
        List<IBreakpoint> invalidBreakpoints = new ArrayList<IBreakpoint>();
        // Rejected breakpoints are collected first and removed after the loop, so the list is not
        // changed while it is being iterated.
        for (IBreakpoint breakpoint : breakpoints)
        {
            if (!isValid(breakpoint, event))
            {
                invalidBreakpoints.add(breakpoint);
            }
                
        }
        breakpoints.removeAll(invalidBreakpoints);
        
        // A breakpoint stop left with no breakpoints becomes an unknown-breakpoint stop if none
        // was rejected, or a plain stop if some were rejected.
        if (event.isStoppedDueToBreakpoint())
        {
            if (breakpoints.isEmpty())
            {
                if (invalidBreakpoints.isEmpty())
                {
                    // we found no breakpoints, so report a stop at an unknown breakpoint
                    event = ExecutionStatusFactory.createStoppedUnknownBreakpointStatus(connection, execContext,
                            address, breakpoints, event.getRegisterSetKeys());
                }
                else
                {
                    event = ExecutionStatusFactory.createStoppedStatus(connection, execContext, address,
                            event.getRegisterSetKeys());
                }

            }
        }
        else if (breakpoints.size() > 0)
        {
            event = ExecutionStatusFactory.createStoppedBreakpointStatus(connection, execContext, 
                                                                            address,
                                                                            breakpoints, event.getRegisterSetKeys());
        }
        
        // If every breakpoint hit was filtered out, suppress the event unless a stop is being waited for
        boolean suppressed = false;
        // For example, a step onto one breakpoint whose stop filter says no leaves zero valid and
        // one rejected, so it is suppressed unless a stop is being waited for.
        if (breakpoints.size() == 0 && invalidBreakpoints.size() > 0)
        {
            if (!state.waitForStop(execContext))
            { 
                suppressed = true;
            }
        }
        return new ExecutionStatusFilterResult(event, suppressed);
	}

    /**
     * A breakpoint without a stop filter property always counts; otherwise its aggregate filter
     * decides for this connection and execution context.
     */
    private boolean isValid(IBreakpoint breakpoint, IExecutionStatus event) throws PropertyException, DebugException
    {
        IProperties bpProps = breakpoint.getBreakpointProperties();
        if (bpProps.contains(IBreakpointStopFilter.BREAKPOINT_STOP_FILTER))
        {
            AggregateBreakpointStopFilter shouldStopFilters = bpProps.getProperty(IBreakpointStopFilter.BREAKPOINT_STOP_FILTER);
            return shouldStopFilters.shouldStop(connection, event.getExecutionContext(), breakpoint);       
        }
        else
        {
            return true;
        }

    }
    
    /**
     * Only instruction-step stops check the virtual machine id. A missing condition or unknown
     * current id counts as a match; for example, a condition of 2 with current id 3 does not
     * match.
     */
    private boolean matchesConditions(IBreakpoint breakpoint, IExecutionStatus event)
	        throws DebugException
	{
	    boolean matches = true;
	    if (event.isStoppedDueToInstructionStep())
	    {
            IBreakpointCondition<Integer> condition = breakpoint.findSelectedCondition(BreakpointConditions.VM_ID);
            if(condition != null)
            {
                Integer vmid = connection.getVirtualizationState().getCurrentVirtualMachineID(event.getExecutionContext());
                if (vmid != null)
                {
                    matches = condition.getValue().equals(vmid);
                }
            }
	    }
	    return matches;
	}

}
