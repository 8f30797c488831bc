package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;

import java.util.List;

/**
 * A filter for checking if a breakpoint has been hit
 * <p>
 * This filter allows the new state of the system (the post-breakpoint) to be probed.
 *
 */
public abstract class AbstractBreakpointStopFilter implements IEventFilter<ExecutionStateChangedEvent> {
	/** The breakpoint we are filtering for **/
	private IBreakpoint checkBp;

	/**
	 * Create a filter
	 * 
	 * @param bp breakpoint to filter for
	 */
	public AbstractBreakpointStopFilter(IBreakpoint bp) {
		checkBp = bp;
	}

	@Override
	public ExecutionStateChangedEvent filterEvent(ExecutionStateChangedEvent event) throws DebugException {
		// Events from an inconsistent state are passed on unchanged without looking at their
		// statuses.
		if (!event.isConsistentState()){
			return event;
		}
		
		for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
			if (stateEvent.isStoppedDueToBreakpoint()) {
				List<IBreakpoint> bps = stateEvent.getStopBreakpoints();

				for (IBreakpoint bp : bps) {
					// Matching is by equals against the single breakpoint given at construction.
					if (!bp.equals(getCheckBreakpoint())) {
						continue;
					}

					// Returning null drops the whole event as soon as one matching status asks for
					// it; otherwise the scan carries on over the remaining statuses.
					if (breakpointHit(event, stateEvent)) {
						return null;
					}
				}
			}
		}

		// not our breakpoint - just continue
		return event;
	}
	
	/**
	 * Get the breakpoint being filtered
	 * 
	 * @return the breakpoint
	 */
	protected IBreakpoint getCheckBreakpoint() {
		return checkBp;
	}

	/**
	 * @param processedEvent the current event set
	 * @param stateEvent the execution status event that has the breakpoint in it
	 * @return whether to filter this event or not
	 * @throws DebugException on filter error
	 */
	protected abstract boolean breakpointHit(ExecutionStateChangedEvent processedEvent, IExecutionStatus stateEvent) throws DebugException ;

}
