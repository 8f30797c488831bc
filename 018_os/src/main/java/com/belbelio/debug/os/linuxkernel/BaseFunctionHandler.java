package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControl;
import com.belbelio.debug.core.engine.connection.runcontrol.InstructionAction;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.namelookup.NameResolver;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handler that looks for when a particular function is called
 * on an execution context. It will create and manage any breakpoints found.
 */
public abstract class BaseFunctionHandler {
	private static final Log log = LogFactory.getLog(BaseFunctionHandler.class);

	/** Connection on which session events will be caught */
	private IConnection connection;

	/** Name of the function to stop at */
	protected final String functionName;

	/** Description of the breakpoint to manage */
	protected final IFormattedMessage bpDescription;

	/** Breakpoint to manage */
	private IUserBreakpoint breakpoint;

	/** Current execution status filter */
	private IExecutionStatusFilter filter;

	/**
	 * Create a new instance of the breakpoint filter for a specific function.
	 * 
	 * <p>
	 * Note: call the init function to activate the filter!
	 * 
	 * @param connection connection to schedule the filter on
	 * @param functionName name of the function that will trigger the filter action
	 * @param bpDescription human readable description of the breakpoint
	 */
	protected BaseFunctionHandler(IConnection connection, String functionName,
			IFormattedMessage bpDescription) {
		this.connection = connection;
		this.functionName = functionName;
		this.bpDescription = bpDescription;
	}

	/**
	 * Initialise the handler, finding and setting breakpoint, filter etc.
	 * 
	 * @throws DebugException on detection error
	 */
	public void init(IExecutionContext targetExecContext) throws DebugException {
		// init does nothing while a breakpoint is held, so calling it again has no effect until
		// cleanUp clears the breakpoint.
		if (getBreakpoint() == null) {
			ISymbolContext symbolContext = getConnection().getSymbolContext(
					targetExecContext);

			List<ISymbol> symbols = findFunctionSymbol(symbolContext,
					functionName, targetExecContext);

			// When several symbols match only the first is used; with none found no breakpoint or
			// filter is set and init can be called again later.
			if (symbols.size() > 0) {
				ISymbol functionSymbol = symbols.get(0);

				if (log.isDebugEnabled()) {
					log.debug(String
							.format("Initialising function handler for %1$s",
									functionName));
				}

				Set<IAddress> funcAddress = getFunctionAddressFromSymbol(
						symbolContext, functionSymbol);
				// A null set means the symbol has no address; nothing is set up in that case.
				if (funcAddress != null) {
					// check for software breakpoint instructions
					for (IAddress address : funcAddress) {
						// If any target address already holds a software breakpoint instruction,
						// init fails before anything is created, so no breakpoint or filter is
						// left behind.
						if (getConnection()
								.isSoftwareBreakpointInstruction(
										targetExecContext, address)) {
							throw new DebugException(
									Messages.STATE_SOFTWARE_BP_ON_MODULE
											.format(address));
						}
					}

					// Set breakpoint
					breakpoint = createAndEnableBreakpoint(targetExecContext,
							funcAddress);

					// Add event filter to handle event notifications
					filter = createBreakpointFilter(breakpoint);
					// The filter is registered only after the breakpoint exists, since the filter
					// is built around that breakpoint.
					getConnection()
							.getRunControl()
							.addStopFilter(filter,
									FilterPriorities.OS_ABSTRACTION);
				}
			}
		}
	}

	/**
	 * Clean up the handler
	 * 
	 * @param execContext the execution context that must be cleaned up of
	 *        breakpoint objects
	 */
	public void cleanUp(IExecutionContext execContext) throws DebugException {
		// Filter and breakpoint are cleared under the same lock that guards getBreakpoint and
		// setBreakpoint.
		synchronized (this) {
			if (filter != null) {
				getConnection().getRunControl().removeStopFilter(filter);
				filter = null;
			}

			if (breakpoint != null) {
				// This uses the connection field, so it must run before the field is set to null
				// below.
				deleteBreakpoint(connection, breakpoint, execContext);
				breakpoint = null;
			}
		}

		// The handler cannot be reused after cleanUp: getConnection now returns null.
		connection = null;
	}

	/**
	 * Get the connection
	 * 
	 * @return connection
	 */
	protected IConnection getConnection() {
		return connection;
	}

	/**
	 * Get the current breakpoint
	 * 
	 * @return breakpoint
	 */
	protected synchronized IUserBreakpoint getBreakpoint() {
		return breakpoint;
	}

	/**
	 * Set the new breakpoint to be managed - deletes old breakpoint if one
	 * exists
	 * 
	 * @param newBreakpoint new breakpoint to manage
	 * @param execContext the context for the breakpoint
	 * @throws DebugException on error deleting breakpoint
	 */
	protected synchronized void setBreakpoint(IUserBreakpoint newBreakpoint,
			IExecutionContext execContext) throws DebugException {
		// The old breakpoint is deleted before being replaced; the current filter is left as it
		// is.
		if (breakpoint != null) {
			deleteBreakpoint(connection, breakpoint, execContext);
		}

		breakpoint = newBreakpoint;
	}

	/**
	 * Find the symbol associated with the function name
	 * 
	 * @param symbolContext context
	 * @param name function name to find
	 * @param execContext current execution context
	 * @return list of matching symbols
	 */
	protected List<ISymbol> findFunctionSymbol(ISymbolContext symbolContext,
			String name, IExecutionContext execContext) throws DebugException {

		NameResolver nr = new NameResolver();
		// Subclasses decide which symbol kinds count through getFunctionSymbolFilter; the
		// remaining arguments are the same for all.
		return nr.resolveSymbol(execContext, name, symbolContext,
				getFunctionSymbolFilter(), true, false, false, false);

	}

	/**
	 * @return the filter to discriminate user function symbols
	 */
	protected abstract ISymbolFilter getFunctionSymbolFilter();

	/**
	 * Set filter that detected a function entry
	 * 
	 * @param newFilter new session filter
	 */
	protected void setFilter(AbstractBreakpointFilter newFilter)
			throws DebugException {
		// The previous filter is removed first, so each handler keeps at most one entry filter
		// registered.
		if (filter != null) {
			connection.getRunControl().removeStopFilter(filter);
		}

		filter = newFilter;
		connection.getRunControl().addStopFilter(filter,
				FilterPriorities.OS_ABSTRACTION);
	}

	/**
	 * Create a breakpoint at the specified addresses
	 * 
	 * @param context execution context to set breakpoint on
	 * @param addresses addresses for breakpoint
	 * @return breakpoint to stop on
	 * @throws DebugException on error
	 */
	protected IUserBreakpoint createAndEnableBreakpoint(
			IExecutionContext context, Set<IAddress> addresses)
			throws DebugException {
		// All addresses go into one user breakpoint, so a single filter covers every one of them.
		IUserBreakpointLocation userBpLocation = new UserBreakpointLocation(
				addresses);

		IUserBreakpoint breakpoint = connection
				.getUserBreakpointControl()
				.createAndResolveInternalBreakpoint(context, userBpLocation,
						null, null,
						connection.getSymbolContext(context), bpDescription);
		// The breakpoint is enabled before it is returned, so callers always get an active
		// breakpoint.
		try {
			breakpoint.enable(connection, context);
		} catch (DebugException e) {
			deleteBreakpoint(connection, breakpoint, context);
			throw e;
		}

		return breakpoint;
	}

	/**
	 * Delete the specified breakpoint from use
	 * 
	 * @param connection connection to remove it from
	 * @param breakpoint the breakpoint to delete
	 * @param execContext the context to delete it on
	 * @throws DebugException on error
	 */
	protected void deleteBreakpoint(IConnection connection,
			IUserBreakpoint breakpoint, IExecutionContext execContext)
			throws DebugException {
		connection.getUserBreakpointControl().deleteUserBreakpoint(breakpoint,
				execContext);
	}

	/**
	 * Create a breakpoint filter for this handler
	 * 
	 * @param breakpoint breakpoint to filter on
	 * @return filter
	 */
	protected abstract IExecutionStatusFilter createBreakpointFilter(
			IUserBreakpoint breakpoint);

	/**
	 * Callback when function is hit
	 * 
	 * @param connection connection on which the hit took place
	 * @param execContext execution context on which hit took place
	 */
	protected abstract void functionHit(IConnection connection,
			IExecutionContext execContext);

	/**
	 * For the given function symbol get the address for the breakpoint
	 * 
	 * @param symbolContext symbol context
	 * @param loadModuleSym module list entry symbol
	 * @return set of addresses or null
	 * @throws DebugException on error
	 */
	protected Set<IAddress> getFunctionAddressFromSymbol(
			ISymbolContext symbolContext, ISymbol loadModuleSym)
			throws DebugException {
		Set<IAddress> funcAddress = null;

		// This default gives at most one address; the set type lets an override return several for
		// one symbol.
		IAddress address = SymbolUtil.getAddress(loadModuleSym, symbolContext);
		if (address != null) {
			funcAddress = new HashSet<IAddress>();
			funcAddress.add(address);
		}

		return funcAddress;
	}

	/**
	 * Resume execution - unless the stop was due to a software breakpoint or
	 * more than one breakpoint on this instruction, in which case just stay
	 * stopped.
	 * 
	 * @param event stopped event
	 * @param connection target connection to use
	 * @return filter result, suppressing the stop when resuming
	 * @throws DebugException on resume error
	 */
	protected ExecutionStatusFilterResult resume(IExecutionStatus event,
			IConnection connection) throws DebugException {
		IAddress stopAddr = event.getStopAddress().getAddress();
		boolean suppress = false;

		// A software breakpoint instruction at the stop address is logged, not thrown, and the
		// context stays stopped.
		if (connection.isSoftwareBreakpointInstruction(
				event.getExecutionContext(), stopAddr)) {
			log.error(new DebugException(Messages.STATE_SOFTWARE_BP
					.format(stopAddr)));
		} else if (event.getStopBreakpoints().size() == 1) {
			((ConnectionRunControl) connection.getRunControl()).state
					.pushInstructionAction(event.getExecutionContext(),
							InstructionAction.RUN);
			// Suppressing pairs with the queued RUN action: the stop is hidden and the context
			// resumes. With two or more stop breakpoints neither happens and the context stays
			// stopped.
			suppress = true;
		}

		return new ExecutionStatusFilterResult(event, suppress);
	}
}
