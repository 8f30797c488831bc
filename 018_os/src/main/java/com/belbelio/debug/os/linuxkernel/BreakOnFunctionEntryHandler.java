package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IFormattedMessage;

/**
 * Handler that looks for when a particular function is called
 * on an execution context. It will create and manage any breakpoints found.
 *
 */
public abstract class BreakOnFunctionEntryHandler extends BaseFunctionHandler {
	private static final Log log = LogFactory.getLog(BreakOnFunctionEntryHandler.class);

	/**
	 * Create a new instance of the breakpoint filter for a specific function.
	 * 
	 * Note: call the init function to activate the filter!
	 * 
	 * @param connection connection to schedule the filter on
	 * @param funcName name of the function that will trigger the filter action
	 * @param description human readable description of the breakpoint
	 */
	public BreakOnFunctionEntryHandler(IConnection connection, String funcName, IFormattedMessage description) throws DebugException {
		super(connection, funcName, description);
	}

	@Override
	protected ISymbolFilter getFunctionSymbolFilter() {
		// Compound of FUNCTION_AND_INLINE_FILTER and DEFINITION_FILTER;
		// BreakOnEntryAndTemporaryHandler uses FUNCTION_FILTER instead.
		return SymbolFilterFactory
				.getCompoundFilter(new ISymbolFilter[] { SymbolFilterFactory.FUNCTION_AND_INLINE_FILTER,
                		SymbolFilterFactory.DEFINITION_FILTER });
	}

	@Override
	protected IExecutionStatusFilter createBreakpointFilter(IUserBreakpoint breakpoint) {
		// A new filter is built on each call; init registers it on run control.
		return new FunctionEntryFilter(breakpoint);
	}

	/**
	 * Filter for the function entry breakpoint; on hit it invokes the
	 * function hit handler and resumes if possible.
	 *
	 */
	private class FunctionEntryFilter extends AbstractBreakpointFilter
	{
		public FunctionEntryFilter(IUserBreakpoint bp) {
			super(bp);
		}

		@Override
		protected ExecutionStatusFilterResult breakpointHit(IExecutionStatus event) throws DebugException {
			if (log.isDebugEnabled()) {
				log.debug(String.format("%1$s called and returned: %2$s", functionName, event.getStopAddress()));
			}
			
			IConnection connection = event.getConnection();
			IExecutionContext execContext = event.getExecutionContext();
			// The callback runs while the context is still stopped; resume decides afterwards
			// whether execution continues.
			functionHit(connection, execContext);
			
			// Continue execution or not depending on whether there is a software breakpoint or it
			// is friendly to us for only having one breakpoint
			return resume(event, connection);
		}
	};
}
