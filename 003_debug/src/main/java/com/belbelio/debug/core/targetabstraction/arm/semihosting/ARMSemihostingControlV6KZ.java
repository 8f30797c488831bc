/*
 * Sets up semihosting for this core variant with two SVC vector breakpoints, one for the Secure
 * vector and one for the Non-secure vector, and a SemihostingFilter registered with run control.
 * Each breakpoint is optional: createVectorBreakpoint may return null, and setup, removal and
 * getSemihostingBreakpoints all skip a null field. A BreakpointException during setup disables
 * semihosting with a warning instead of failing. A DebugException from filter setup triggers
 * removeSemihosting and is then rethrown.
 */
package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMBreakpointConditions;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;
import com.belbelio.debug.os.semihosting.SemihostingFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ARMSemihostingControlV6KZ extends ARMSemihostingControl {
	
	/**
	 * Breakpoint on the ARM_VECTOR_SVC condition; null when the target gave none or after removal.
	 */
	private IBreakpoint secureSwiBreakpoint;
	/**
	 * Breakpoint on the ARM_VECTOR_SVC_NS condition; null when the target gave none or after
	 * removal.
	 */
	private IBreakpoint normalSwiBreakpoint;

	/* package */ ARMSemihostingControlV6KZ(IConnection connection,
			ARMTargetAbstraction targetAbstraction, ISemihostingSupport semihostingSupport) {
		super(connection, targetAbstraction, semihostingSupport);
	}

	public void setupSemihosting(IExecutionContext execContext) throws DebugException {
		try {	
			secureSwiBreakpoint = targetAbstraction.createVectorBreakpoint(execContext, ARMBreakpointConditions.ARM_VECTOR_SVC);
			normalSwiBreakpoint = targetAbstraction.createVectorBreakpoint(execContext, ARMBreakpointConditions.ARM_VECTOR_SVC_NS);
			// this is needed to check if any of the Secure/Normal vector breakpoints are present
			if (secureSwiBreakpoint != null) {
				setVectorProperties("SVC");
			} 
			if (normalSwiBreakpoint != null) {
				setVectorProperties("NON-SECURE_SVC");
			}
			
			try {
				// No address is needed because both breakpoints are vector breakpoints;
				// ARMSemihostingOpInfo accepts a stop on either vector condition instead.
				Set<IAddress> semihostingVectorAddresses = Collections.emptySet();
				filter = new SemihostingFilter(connection, semihostingSupport, semihostingVectorAddresses);
				filter.init();
				try {
					// Lack of stop-filter support is ignored, and setup continues.
					connection.getRunControl().addStopFilter(filter, SEMIHOSTING_FILTER_PRIORITY);
				} catch (FeatureNotSupportedException e) {
				}
			}
			catch (DebugException e) {
				// Breakpoints and the filter set up before the failure are released before rethrowing.
				try {
					removeSemihosting(execContext);
				} catch (DebugException cleanupError) {
					e.addSuppressed(cleanupError);
				}
				throw e;
			}
			
		} catch (BreakpointException e) {
			
			// The exception is logged and swallowed, so the caller sees a normal return with
			// semihosting off.
			log.warn(Messages.SEMIHOSTING_DISABLED, new Object[] { e });
			return;
			
		}
	}

	/**
	 * The finally block unregisters and shuts down the filter even if deleting a breakpoint
	 * throws. Clearing the properties before each delete mirrors the setVectorProperties calls
	 * made during setup.
	 */
	public void removeSemihosting(IExecutionContext execContext) throws DebugException {
		try {
			if (secureSwiBreakpoint != null) {
				clearVectorProperties("SVC");
				connection.getBreakpointControl().deleteBreakpoint(secureSwiBreakpoint, execContext);
				secureSwiBreakpoint = null;
			}
			if (normalSwiBreakpoint != null) {
				clearVectorProperties("NON-SECURE_SVC");
				connection.getBreakpointControl().deleteBreakpoint(normalSwiBreakpoint, execContext);
				normalSwiBreakpoint = null;
			}
		} finally {
			if (filter != null) {
				try {
					connection.getRunControl().removeStopFilter(filter);
				} catch (FeatureNotSupportedException e) {
				}
				filter.shutdown();
				filter = null;
			}
		}
	}

	/**
	 * Builds a new mutable list on each call holding zero, one or two breakpoints, with the Secure
	 * breakpoint first.
	 */
	public List<IBreakpoint> getSemihostingBreakpoints() {
		ArrayList<IBreakpoint> bps = new ArrayList<IBreakpoint>();
		if (secureSwiBreakpoint != null) {
			bps.add(secureSwiBreakpoint);
		}
		if (normalSwiBreakpoint != null) {
			bps.add(normalSwiBreakpoint);
		}
		return bps;
	}


}
