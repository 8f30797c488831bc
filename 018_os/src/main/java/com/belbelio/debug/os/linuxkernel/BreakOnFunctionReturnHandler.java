/*
 * Reports when a watched function has returned, using two stages of breakpoint filter. When the
 * function's own breakpoint fires, ConfigureFunctionReturnFilter walks one stack frame up to find
 * the caller's return address, and can move that address to the next source line. It creates and
 * enables a breakpoint there and installs a FunctionReturnFilter for it. That filter calls
 * functionHit and resumes. The return breakpoint only exists after the entry breakpoint has been
 * hit, so the two filters always run in that order; stepToNextLine and the inherited functionName
 * are the state they share.
 */
package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationFilter;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.math.Sets;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

public abstract class BreakOnFunctionReturnHandler extends BaseFunctionHandler {

	private static final Log log = LogFactory.getLog(BreakOnFunctionReturnHandler.class);

	/**
	 * Accepts only locations whose getBreakPosition is true, so every source lookup below sees
	 * only positions where a breakpoint can be placed.
	 */
	private static final ISourceLocationFilter statementFilter = new ISourceLocationFilter() {

		public boolean returnLocation(ISourceLocation location) throws DebugException {
			return location.getBreakPosition();
		}
	};

	/**
	 * When true, the return breakpoint goes on the first later source line after the call instead
	 * of the raw return address.
	 */
	private final boolean stepToNextLine;

	public BreakOnFunctionReturnHandler(IConnection connection, String funcName, boolean stepToNextLine, IFormattedMessage description)
			throws DebugException {
		super(connection, funcName, description);
		this.stepToNextLine = stepToNextLine;
	}

	@Override
	protected ISymbolFilter getFunctionSymbolFilter() {
		// Symbol lookup for the function name goes through getCompoundFilter built from the
		// function filter and the definition filter.
		return SymbolFilterFactory.getCompoundFilter(new ISymbolFilter[] {SymbolFilterFactory.FUNCTION_FILTER,
				SymbolFilterFactory.DEFINITION_FILTER});
	}

	@Override
	protected IExecutionStatusFilter createBreakpointFilter(IUserBreakpoint breakpoint) {
		// Built as an inner instance so the filter can read functionName and stepToNextLine and
		// call getNextSourceLineAddress.
		return this.new ConfigureFunctionReturnFilter(breakpoint);
	}

	/**
	 * The return address must map to exactly one break position, or this throws. The loop then
	 * follows the next locations until one lies on a later line of the same source file, and
	 * returns that location's address. If a lookup gives anything but a single location, it
	 * throws.
	 */
	private IAddress getNextSourceLineAddress(final IConnection connection, final IExecutionContext execContext, final IAddress currentAddress)
			throws DebugException, FeatureNotSupportedException, AddressFormatException {
		List<ISourceLocation> sourceLocation = connection.getSourceLocationSearch().findSourceLocationsByAddress(currentAddress, statementFilter);
		if (sourceLocation.size() != 1) {
			throw new DebugException(Messages.UNABLE_FIND_SOURCE_LOC_AFTER_FUNC.format(functionName));
		}
		IAddress address = sourceLocation.get(0).getAddress();
		// The starting file and line are kept fixed; every later location is compared against
		// them, not against the previous step.
		ISourcePosition orgPos = sourceLocation.get(0).getSourcePosition();
		do {
			sourceLocation = connection.getSourceLocationSearch().findNextSourceLocationsByAddress(address, statementFilter);
			// No following location means the search has run out, and control falls through to the
			// throw below.
			if (sourceLocation.isEmpty()) {
				break;
			}
			ISourceLocation loc = sourceLocation.get(0);
			if (loc.getSourcePosition().getSourceFile().equals(orgPos.getSourceFile()) && loc.getSourcePosition().getLine() > orgPos.getLine()) {
				return loc.getAddress();
			}
			// Advances the cursor so the next lookup starts after this location.
			address = loc.getAddress();
		}
		while (sourceLocation.size() == 1);
		throw new DebugException(Messages.UNABLE_FIND_SOURCE_LOC_AFTER_FUNC.format(functionName));
	}

	private class ConfigureFunctionReturnFilter extends AbstractBreakpointFilter {

		public ConfigureFunctionReturnFilter(IUserBreakpoint bp) {
			super(bp);
		}

		/**
		 * Here stopAddress is used only in the debug log; the result comes from the stack.
		 */
		protected IAddress getBreakAddress(final IConnection connection, final IExecutionContext context, final IAddress stopAddress) throws DebugException {
			if(log.isDebugEnabled()) {
				log.debug(String.format("%1$s called, setting up step over filter: %2$s", functionName, stopAddress));
			}
			final IStackFrame topFrame = connection.getStackContext().getTopLevelStackFrame(context);
			// The frame above the top one belongs to the caller, and its program address is where
			// execution will resume once the function returns.
			final IStackFrame nextFrame = connection.getStackContext().getStackWalker().nextStackFrame(topFrame);
			IAddress returnAddress = nextFrame.getProgramAddress();
			if (stepToNextLine) {
				returnAddress = getNextSourceLineAddress(connection, context, returnAddress);
			}
			return returnAddress;
		}

		@Override
		protected ExecutionStatusFilterResult breakpointHit(IExecutionStatus event) throws DebugException {
			final IConnection connection = event.getConnection();
			final IExecutionContext context = event.getExecutionContext();
			try {
				// If the address lookup or breakpoint creation throws, the error is logged, no
				// return breakpoint is installed, and execution still resumes below.
				final IAddress returnAddress= getBreakAddress(connection, context, event.getStopAddress().getAddress());
				IUserBreakpoint returnBreakpoint = createAndEnableBreakpoint(context, Sets.singleton(returnAddress));
				// The new filter is tied to the return breakpoint, so the next stop at that
				// address is handled as the function's return.
				AbstractBreakpointFilter returnFilter = new FunctionReturnFilter(returnBreakpoint);
				setBreakpoint(returnBreakpoint, event.getExecutionContext());
				setFilter(returnFilter);
			} catch (DebugException e) {
				log.error(new DebugException(Messages.UNABLE_FIND_FUNC_RETURN.format(functionName), e));
			}

			// Resume the code, either to our updated breakpoint or to
			// continue execution.
			return resume(event, connection);
		}
	}

	private class FunctionReturnFilter extends AbstractBreakpointFilter {

		public FunctionReturnFilter(IUserBreakpoint bp) {
			super(bp);
		}

		@Override
		protected ExecutionStatusFilterResult breakpointHit(IExecutionStatus event) throws DebugException {
			if(log.isDebugEnabled()) {
				log.debug(String.format("%1$s called and returned: %2$s", functionName, event.getStopAddress()));
			}

			final IConnection connection = event.getConnection();
			final IExecutionContext execContext = event.getExecutionContext();
			// Runs only at the return point, so the handler's action sees the state after the
			// function has finished.
			functionHit(connection, execContext);

			// Resume execution.
			return resume(event, connection);
		}
	}
}
