package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;

import java.util.List;

/**
 * Execution status filter that calls {@link #breakpointHit(IExecutionStatus)}
 * when a stop was caused by one of the underlying breakpoints of the
 * specified user breakpoint.
 *
 */
public abstract class AbstractBreakpointFilter  implements IExecutionStatusFilter {

	/** Breakpoint to filter for **/
	private final IUserBreakpoint breakpoint;

	/**
	 * Create filter to filter for the specified breakpoint
	 * 
	 * @param bp breakpoint to filter
	 */
	public AbstractBreakpointFilter(IUserBreakpoint bp) {
		breakpoint = bp;
	}

	@Override
	public ExecutionStatusFilterResult filterStatus(IExecutionStatus execStatus) throws DebugException {
		// Only breakpoint stops are examined; any other stop passes through with suppression off.
		if (execStatus.isStoppedDueToBreakpoint()) {
			List<IBreakpoint> bps = execStatus.getStopBreakpoints();

			for (IBreakpoint bp : bps) {
				// A user breakpoint may stand for several address breakpoints; the stop matches if
				// any of their internal breakpoints is among the stop breakpoints.
				for (IUserAddressBreakpoint addressBp : getFilteredBreakpoint().listUnderlyingBreakpoints()) {
					if (bp.equals(addressBp.getInternalBreakpoint())) {
						// The first match decides: the subclass result is returned as is and the
						// remaining stop breakpoints are not checked.
						return breakpointHit(execStatus);
					}
				}
			}
		}

		// not our breakpoint - just continue
		return new ExecutionStatusFilterResult(execStatus, false);
	}
	
	/**
	 * Get the breakpoint that will be filtered
	 * 
	 * @return internal breakpoint
	 */
	protected IUserBreakpoint getFilteredBreakpoint() {
		return breakpoint;
	}
	
	/**
	 * Breakpoint has been hit
	 * 
	 * @param execStatus current execution status
	 * @return filtered result
	 * @throws DebugException on error
	 */
	protected abstract ExecutionStatusFilterResult breakpointHit(IExecutionStatus execStatus) throws DebugException;
}
