package com.belbelio.debug.core.targetabstraction.oban.semihosting;

import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingHeapInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingFilter;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;
import com.belbelio.debug.os.semihosting.SemihostingFilter;
import com.belbelio.debug.os.semihosting.settings.SemihostingVectorSetting;
import com.belbelio.math.Sets;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class manages setting up and tearing down semihosting for a target connection.
 */
public class V8SemihostingControl implements ISemihostingControl {

	/** The priority of the stop filter. */
	protected static final IFilterPriority SEMIHOSTING_FILTER_PRIORITY = new IFilterPriority() {

		@Override
		public int getPriority() {
			// One below the OS abstraction filter priority, so the two filters never share a
			// priority and always keep a fixed order.
			return FilterPriorities.OS_ABSTRACTION.getPriority() - 1;
		}

	};

	protected static final Log log = LogFactory.getLog(V8SemihostingControl.class);

	/** The connection interface that this control is used on. */
	private IConnection connection;

	/** The semihosting filter used for this connection. */
	private ISemihostingFilter filter;

	/** The semihosting support instance creating the control */
	private final ISemihostingSupport semihostingSupport;

	/** The semihosting breakpoint. */
	private IBreakpoint semihostingBreakpoint = null;
	/** The vector address the semihosting breakpoint was created at. */
	private IAddress semihostingBreakpointAddress = null;
	/** A reference to a user breakpoint to allow it to be cleaned up later. */
	private IUserBreakpoint userBreakpoint;
	/**
	 * Used only to create the breakpoint at the semihosting vector address.
	 */
	private final ITargetAbstraction v8TargetAbstraction;

	/**
	 * Constructor for SemihostingControl.
	 * 
	 * @param connection
	 *            the connection interface for this control.
	 * @param semihostingSupport
	 */
	V8SemihostingControl(final IConnection connection, ITargetAbstraction v8TargetAbstraction,
			ISemihostingSupport semihostingSupport) {
		this.connection = connection;
		this.semihostingSupport = semihostingSupport;
		this.v8TargetAbstraction = v8TargetAbstraction;
	}
    
	/**
	 * Do any target-specific set up that is necessary before starting to use semihosting.
	 * 
	 * @param execContext
	 *            The context to do set up for
	 * @throws DebugException
	 */
	@Override
	public void setupSemihosting(IExecutionContext execContext) throws DebugException {

		ISettingsRegistry settings = connection.getSettingsRegistry();

		try {
			// add stop filter
			Set<IAddress> breakpointAddresses = semihostingBreakpoint != null
					? Collections.singleton(semihostingBreakpointAddress) : Collections.<IAddress> emptySet();
			ICapabilitiesTree capabilities = connection.getCapabilities();
			IAddress semihostVectorAddress = settings
					.findSetting(SemihostingVectorSetting.KEY).getValue();

			// Fails before anything is created when no vector address is configured and HLT
			// trapping is not available.
			checkWarn(capabilities, semihostVectorAddress);

			// Only the first setup with a configured vector address creates the breakpoint.
			// Without an address and no earlier breakpoint the filter gets no breakpoint addresses
			// and relies on HLT trapping.
			if (semihostingBreakpoint == null && semihostVectorAddress != null) {
				semihostingBreakpoint = createInstructionSemihostingBreakpoint(execContext, semihostVectorAddress);
				semihostingBreakpointAddress = semihostVectorAddress;

				// Make a user breakpoint out of it too, so we know not to deal with this address
				breakpointAddresses = Collections.singleton(semihostVectorAddress);

				// An internal user breakpoint at the same address wraps the semihosting breakpoint
				// and is kept so removeSemihosting can delete it.
				IUserBreakpointLocation userBpLocation = new UserBreakpointLocation(
						Sets.<IAddress> singleton(semihostVectorAddress));

				ISymbolContext context = connection.getSymbolContext(execContext);

				userBreakpoint = connection.getUserBreakpointControl().createInternalBreakpoint(execContext,
						userBpLocation, Sets.singleton(semihostingBreakpoint), context,
						Messages.SEMIHOSTING_BREAKPOINT_DESCRIPTION.format());
			}

			// A new filter is created on every call, given either the vector address or an empty
			// set.
			filter = new SemihostingFilter(connection, semihostingSupport, breakpointAddresses);
			filter.init();

			try {
				connection.getRunControl().addStopFilter(filter, SEMIHOSTING_FILTER_PRIORITY);
			} catch (FeatureNotSupportedException ex) {
				/* Stop filters are not supported, but that's ok, execution will just stop onAngel each time. */
			} catch (DebugException ex) {
				filter.shutdown();
				throw ex;
			}
		} catch (DebugException ex) {
			// Clearing the filter stops the getters and removeSemihosting from using a filter
			// whose setup failed. A breakpoint created before the failure stays recorded and
			// removeSemihosting still deletes it.
			filter = null;
			throw ex;
		}

		// Reached only when setup succeeded.
		log.warn(com.belbelio.debug.core.targetabstraction.oban.Messages.V8SEMIHOSTING_SUPPORT_EXPERIMENTAL);
	}

	/**
	 * Performs some warning checks to decide whether to setup any additional semihosting breakpoints or just rely on
	 * configured semihosting vectors or HLTs.
	 * 
	 * @param capabilities
	 *            capability tree to check if HLT traps can be caught
	 * @param semihostVectorAddress
	 *            existing semihosting vector address to check if an additional breakpoint is required
	 * @throws DebugException
	 *             if there is no semihosting vector address AND neither can HLT traps be caught nor can an address
	 *             breakpoint be set for semihosting to work
	 */
	protected void checkWarn(ICapabilitiesTree capabilities, IAddress semihostVectorAddress) throws DebugException {
		// HLT trapping is detected through the compiled software-break trap capability.
		boolean trapOnHlt = capabilities.checkIf(ConnectionCapabilities.TRAP_ON_COMPILED_SW_BREAK);

		// a little logic to give a better message if a 32-bit image has been loaded
		boolean loaded32 = false;
		// An image counts as 32-bit when its load offset is a 32-bit address. Images without a
		// load offset are ignored.
		final List<IImageInformation> images = connection.getImageControl().getImages();
		for (IImageInformation image : images) {
			final IAddress loadOffset = image.getLoadOffset();
			if (loadOffset != null) {
				final int sizeInBits = loadOffset.getSizeInBits();
				if (sizeInBits == 32) {
					loaded32 = true;
					break;
				}
			}
		}

		// When a vector address is set, nothing is checked. Without one, HLT trapping is required,
		// and a loaded 32-bit image only produces a warning.
		if (semihostVectorAddress == null) {
			if (!trapOnHlt) {
				throw new DebugException(Messages.SEMIHOSTING_ADDRESS_NOT_SET);
			}

			if (loaded32) {
				// there are no AArch32 vector table breakpoints, so assume the 32-bit application is going
				// to be executing HLTs. Just Warn here, we'll just have to take the stop if Angel kicks in
				log.warn(Messages.CANNOT_SEMIHOST_FROM32BIT_WITHOUT_VECTOR_BREAKPOINT);
			}
		}
	}

	/**
	 * Gets the Semihosting breakpoint set for this control and engine context.
	 * 
	 * @return the semihosting breakpoint.
	 */
	@Override
	public List<IBreakpoint> getSemihostingBreakpoints() {
		// Empty until setup has created the vector breakpoint, and empty again after removal.
		if (semihostingBreakpoint == null) {
			return Collections.emptyList();
		}

		return Collections.singletonList(semihostingBreakpoint);
	}

	/**
	 * Do any tidying up that might be necessary on the target for the engine context supplied.
	 * 
	 * @param execContext
	 *            The context to tidy up
	 */
	@Override
	public void removeSemihosting(IExecutionContext execContext) throws DebugException {
		// The finally block removes and shuts down the filter even if deleting either breakpoint
		// throws.
		try {
			// disable the semihosting breakpoints
			if (semihostingBreakpoint != null) {
				connection.getBreakpointControl().deleteBreakpoint(semihostingBreakpoint, execContext);
				semihostingBreakpoint = null;
				semihostingBreakpointAddress = null;
			}
			if (userBreakpoint != null) {
				connection.getUserBreakpointControl().deleteUserBreakpoint(userBreakpoint, execContext);
				userBreakpoint = null;
			}
		} finally {
			if (filter != null) {
				// removing the filter and shutting it down
				try {
					connection.getRunControl().removeStopFilter(filter);
				} catch (FeatureNotSupportedException ex) {
					/* Stop filters are not supported, but that's ok, nothing was added. */
				}
				filter.shutdown();
				filter = null;
			}
		}
	}

	/**
	 * Create the breakpoints that will trigger semihosting.
	 * 
	 * @param execContext
	 *            The execution context to create the breakpoints for.
	 * @param semihostAddress
	 *            the semihost trap address
	 * @throws DebugException
	 * @throws BreakpointException
	 */
	private IBreakpoint createInstructionSemihostingBreakpoint(IExecutionContext execContext, IAddress semihostAddress)
			throws DebugException, BreakpointException {

		IBreakpoint bp = v8TargetAbstraction.createInstructionBreakpoint(execContext, semihostAddress, null, false);

		IFormattedMessage message = null;
		// The log message reports whether the target chose a hardware or a software breakpoint for
		// the vector address.
		if (bp.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS) != null) {
			message = Messages.SEMIHOSTING_HARDWARE.format(semihostAddress);
		} else {
			message = Messages.SEMIHOSTING_SOFTWARE.format(semihostAddress);
		}
		/* Report this setup to the console. */
		log.info(message);

		return bp;
	}

	/**
	 * Gets the semihosting server information
	 * 
	 * @return ISemihostingServerInfo instance.
	 */
	@Override
	public ISemihostingServerInfo getSemihostingServerInfo() throws DebugException {
		// Returns null before setup and when the filter does not support server info.
		if (filter != null) {
			try {
				return filter.getSemihostingServerInfo();
			} catch (FeatureNotSupportedException ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Gets the semihosting client information
	 * 
	 * @return List<ISemihostingClientInfo> instance.
	 */
	@Override
	public List<ISemihostingClientInfo> getSemihostingClientInfos() throws DebugException {
		// Same rule as for server info: null when not set up or not supported.
		if (filter != null) {
			try {
				return filter.getSemihostingClientInfos();
			} catch (FeatureNotSupportedException ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Gets the semihosting heap info
	 * 
	 * @return ISemihostingHeapInfo instance.
	 */
	@Override
	public ISemihostingHeapInfo getSemihostingHeapInfo() {
		// Null until setup has created a filter.
		if (filter != null) {
			return filter.getSemihostingHeapInfo();
		}
		return null;
	}

	@Override
    public void cancelOutstandingCommands() {
		// Before setup, or after a failed setup, these calls do nothing.
		if (filter != null)
			filter.cancelOutstandingCommands();
	}

	@Override
    public void suppressSemihostingCommandProcessing(boolean suppress) {
		if (filter != null)
			filter.suppressSemihostingCommandProcessing(suppress);
	}
}
