/*
 * Sets up semihosting for this core variant with no breakpoints at all: only a SemihostingFilter,
 * built with a null address set, is registered with run control. For ARMv7-M and ARMv6-M
 * architectures, ARMSemihostingOpInfo decodes the instruction at the stop address rather than
 * matching breakpoints or addresses. removeSemihosting therefore only has to undo the filter.
 */
package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;
import com.belbelio.debug.os.semihosting.SemihostingFilter;

import java.util.Collections;
import java.util.List;

public class ARMSemihostingControlV7M extends ARMSemihostingControl {
	
	/**
	 * Constructor
	 * @param connection
	 * @param targetAbstraction
	 * @param semihostingSupport
	 */
	/* package */ ARMSemihostingControlV7M(IConnection connection,
			ARMTargetAbstraction targetAbstraction, ISemihostingSupport semihostingSupport) {
		super(connection, targetAbstraction, semihostingSupport);
	}
	
	public void setupSemihosting(IExecutionContext execContext) throws DebugException {
		try {
			try {
				// The address set is null here, not empty, since no breakpoint address exists to
				// match.
				filter = new SemihostingFilter(connection, semihostingSupport, null);
				filter.init();
				try {
					// Run controls without stop-filter support are ignored, and setup still
					// succeeds.
					connection.getRunControl().addStopFilter(filter, SEMIHOSTING_FILTER_PRIORITY);
				} catch (FeatureNotSupportedException e) {
				}
			}
			catch (DebugException e) {
				// The filter is shut down and dropped on failure so removeSemihosting skips it.
				filter.shutdown();
				filter = null;
				throw e;
			}
			
		} catch (BreakpointException e) {
			// Logged and swallowed, which leaves semihosting disabled without raising an error to
			// the caller.
			log.warn(Messages.SEMIHOSTING_DISABLED, new Object[] { e });
			return;
		}
	}

	/**
	 * Calling this twice is harmless because filter is nulled after shutdown.
	 */
	public void removeSemihosting(IExecutionContext execContext) throws DebugException {
		if (filter != null) {
			try {
				connection.getRunControl().removeStopFilter(filter);
			} catch (FeatureNotSupportedException e) {
			}
			filter.shutdown();
			filter = null;
		}
	}

	public List<IBreakpoint> getSemihostingBreakpoints() {
		return Collections.emptyList(); // don't need any breakpoints - the BKPT instruction takes care of that
	}


}
