/*
 * Sets up and tears down the stop-time hook that lets the debugger service semihosting calls on
 * this core variant. setupSemihosting picks one breakpoint: an instruction breakpoint at the
 * address from SemihostingVectorSetting if one is configured, otherwise an SVC vector breakpoint,
 * otherwise an instruction breakpoint at address 0x08. It then builds a SemihostingFilter from the
 * instruction address, if any, and registers it with run control. removeSemihosting deletes the
 * breakpoint, the internal user breakpoint and the filter; setupSemihosting also calls it on
 * failure, so it must cope with partly built state.
 */
package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMBreakpointConditions;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;
import com.belbelio.debug.os.semihosting.SemihostingFilter;
import com.belbelio.debug.os.semihosting.settings.SemihostingVectorSetting;
import com.belbelio.math.Sets;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ARMSemihostingControlV4 extends ARMSemihostingControl {
	
	/**
	 * Holds either the SVC vector breakpoint or the instruction breakpoint at the semihosting
	 * address; null before setup and after removal.
	 */
	private IBreakpoint semihostingBreakpoint = null;
	/**
	 * Internal user breakpoint wrapping the instruction breakpoint; set only on the
	 * instruction-breakpoint path, never for the vector breakpoint.
	 */
	private IUserBreakpoint userBreakpoint;
	
	/* package */ ARMSemihostingControlV4(IConnection connection,
			ARMTargetAbstraction targetAbstraction, ISemihostingSupport semihostingSupport) {
		super(connection, targetAbstraction, semihostingSupport);
	}

	public void setupSemihosting(IExecutionContext execContext) throws DebugException {
		
		ISettingsRegistry settings = connection.getSettingsRegistry();

		try {
			// Stays empty when a vector breakpoint is used, so the filter is then given no address
			// to match.
			Set<IAddress> breakpointAddresses = Collections.emptySet();
			// A configured address skips the vector-breakpoint attempt entirely and leads straight
			// to an instruction breakpoint at that address.
			IAddress semihostVectorAddress = settings.findSetting(SemihostingVectorSetting.KEY).getValue();
			if (semihostVectorAddress == null) {
				semihostingBreakpoint = targetAbstraction.createVectorBreakpoint(execContext, ARMBreakpointConditions.ARM_VECTOR_SVC);
				// A null result means the target gave no SVC vector breakpoint; the code then
				// falls back to address 0x08 in this context's execution address space.
				if (semihostingBreakpoint == null) {
					IAddressSpace space = connection.getExecutionState().getExecutionAddressSpace(execContext);
					semihostVectorAddress = space.createAddress(0x08);
				}
				else {
					// Paired with clearVectorProperties in removeSemihosting, which runs only when
					// the breakpoint carries the ARM_VECTOR_SVC condition.
					setVectorProperties("SVC");
				}
			}
			// In both cases that reach here, semihostVectorAddress is non-null: it comes either
			// from the setting or from the 0x08 fallback.
			if (semihostingBreakpoint == null) {
				semihostingBreakpoint = createInstructionSemihostingBreakpoint(execContext, semihostVectorAddress);
				breakpointAddresses = Collections.singleton(semihostVectorAddress);
				IUserBreakpointLocation userBpLocation = new UserBreakpointLocation(
						Sets.singleton(semihostVectorAddress));
				ISymbolContext context = connection.getSymbolContext(execContext);
				// The internal user breakpoint groups the low-level breakpoint under one location
				// with a semihosting description; removeSemihosting deletes it separately.
				userBreakpoint = connection.getUserBreakpointControl().createInternalBreakpoint(execContext, userBpLocation,
						Sets.singleton(semihostingBreakpoint), context,
						Messages.SEMIHOSTING_BREAKPOINT_DESCRIPTION.format());
			}
			// The filter receives either the single instruction address or the empty set, and init
			// runs before it is registered as a stop filter.
			filter = new SemihostingFilter(connection, semihostingSupport, breakpointAddresses);
			filter.init();
			try {
				// A run control without stop-filter support is ignored: setup still succeeds, and
				// the filter stays initialised but unregistered.
				connection.getRunControl().addStopFilter(filter, SEMIHOSTING_FILTER_PRIORITY);
			} catch (FeatureNotSupportedException e) {
			}
		}
		catch (DebugException e) {
			// Breakpoints and the filter set up before the failure are released before rethrowing.
			try {
				// Any failure during this cleanup is attached to the original exception as
				// suppressed, so the caller still sees the setup error.
				removeSemihosting(execContext);
			} catch (DebugException cleanupError) {
				e.addSuppressed(cleanupError);
			}
			throw e;
		}
	}

	/**
	 * Returns zero or one breakpoint in a list built by Collections, which callers cannot modify.
	 */
	public List<IBreakpoint> getSemihostingBreakpoints() {
		if (semihostingBreakpoint == null) {
			return Collections.emptyList();
		} else {
			return Collections.singletonList(semihostingBreakpoint);
		}
	}

	/**
	 * Each field is nulled only after its delete succeeds, so a repeated call skips what is
	 * already gone. The finally block unregisters and shuts down the filter even if a delete
	 * throws.
	 */
	public void removeSemihosting(IExecutionContext execContext) throws DebugException {
		try {
			if (semihostingBreakpoint != null) {
				// Only a vector breakpoint carries ARM_VECTOR_SVC, so the vector properties set
				// during setup are cleared here, while an instruction breakpoint skips this step.
				if (semihostingBreakpoint.findSelectedCondition(ARMBreakpointConditions.ARM_VECTOR_SVC) != null) {
					clearVectorProperties("SVC");
				}
				connection.getBreakpointControl().deleteBreakpoint(semihostingBreakpoint, execContext);
				semihostingBreakpoint = null;
			}
			if (userBreakpoint != null) {
				connection.getUserBreakpointControl().deleteUserBreakpoint(userBreakpoint, execContext);
				userBreakpoint = null;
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
	 * Creates a Breakpoint on the Instruction at the supplied address
	 * @param execContext
	 * @param semihostVectorAddress address of the instruction to break on
	 * @return the created breakpoint
	 * @throws DebugException
	 * @throws BreakpointException
	 */
	private IBreakpoint createInstructionSemihostingBreakpoint(IExecutionContext execContext, IAddress semihostVectorAddress) 
		throws DebugException, BreakpointException {
		// Requests the breakpoint for the ARM instruction set at the given address.
		IBreakpoint bp = targetAbstraction.createInstructionBreakpointHardwareFirst(execContext,
				semihostVectorAddress, ARMInstructionSets.ARM, false);
		
		// log a message to the user to let them know
		IFormattedMessage message;
		// Whether the target gave a hardware or a software breakpoint is read back from the
		// HARDWARE_EXECUTION_ADDRESS condition; only the logged message differs.
		if (bp.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS) != null) {
			// A hardware breakpoint was created
			message = Messages.SEMIHOSTING_HARDWARE.format(semihostVectorAddress);
		} else {
			// A software breakpoint was created
			message = Messages.SEMIHOSTING_SOFTWARE.format(semihostVectorAddress);
		}
		log.info(message);
		return bp;
	}


}
