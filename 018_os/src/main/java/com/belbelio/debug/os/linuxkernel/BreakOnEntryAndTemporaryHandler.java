package com.belbelio.debug.os.linuxkernel;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects and handles the entry to a function and a later temporary
 * breakpoint. It finds the address of a function's entry address and puts a
 * breakpoint there. When hit, it asks the subclass to create a temporary
 * breakpoint, which will be triggered once execution reaches its address.
 * This temporary breakpoint then calls back to the user-overridden
 * temporary breakpoint handler, cleans itself up and the handler resumes
 * execution as requested.
 * 
 */
public abstract class BreakOnEntryAndTemporaryHandler extends
        BaseFunctionHandler {

    /** Set containing temporary breakpoint filters **/
    private final Set<TemporaryBreakpointFilter> tempFilters = new HashSet<TemporaryBreakpointFilter>();

    /**
     * Create a new instance of the breakpoint filter for a specific function.
     * 
     * <p>
     * Note: call the init function to activate the filter!
     * 
     * @param connection connection to schedule the filter on
     * @param funcName name of the function that will trigger the filter action
     * @param description human readable description of the breakpoint
     */
    protected BreakOnEntryAndTemporaryHandler(IConnection connection,
            String funcName, IFormattedMessage description) {
        super(connection, funcName, description);
    }

    @Override
    public void cleanUp(IExecutionContext execContext) throws DebugException {
        // Read before super.cleanUp, which sets the connection to null.
        IConnection connection = getConnection();
        // Temporary filters and their breakpoints go before the base class removes the entry
        // filter and breakpoint.
        for (TemporaryBreakpointFilter filter : tempFilters) {
            filter.cleanup(connection, execContext);
        }
        tempFilters.clear();

        super.cleanUp(execContext);
    }

    @Override
    protected ISymbolFilter getFunctionSymbolFilter() {
        // Compound of FUNCTION_FILTER and DEFINITION_FILTER; BreakOnFunctionEntryHandler uses
        // FUNCTION_AND_INLINE_FILTER instead.
        return SymbolFilterFactory
                .getCompoundFilter(new ISymbolFilter[] { SymbolFilterFactory.FUNCTION_FILTER,
                		SymbolFilterFactory.DEFINITION_FILTER });
    }

    @Override
    protected IExecutionStatusFilter createBreakpointFilter(
            IUserBreakpoint breakpoint) {
        return new FunctionEntryFilter(breakpoint);
    }

    /**
     * Left empty because entry is reported through functionEntryHit in this class.
     */
    @Override
    protected void functionHit(IConnection connection,
            IExecutionContext execContext) {
    }

    /**
     * Called when entry is detected.
     * 
     * @param connection to perform the operation on
     * @param execContext exec context on which the breakpoint was hit
     */
    protected abstract void functionEntryHit(IConnection connection,
            IExecutionContext execContext);

    /**
     * Called when the temporary breakpoint is hit.
     * 
     * @param connection connection to perform the operation on
     * @param execContext exec context on which the breakpoint was hit
     */
    protected abstract void temporaryBreakpointHit(IConnection connection,
            IExecutionContext execContext);

    /**
     * Callback to create the temporary breakpoint.
     * 
     * @param connection to create the breakpoint with
     * @param execContext exec context to create for
     * @param address stop address of the function entry breakpoint
     * @return temporary breakpoint object; can be null
     * @throws DebugException on creation error
     */
    protected abstract IUserBreakpoint createTemporaryBreakpoint(
            IConnection connection, IExecutionContext execContext,
            IAddress address) throws DebugException;

    /**
     * Filter for the function entry breakpoint; on each hit it may arm a new temporary breakpoint
     * and then resumes if possible.
     */
    private class FunctionEntryFilter extends AbstractBreakpointFilter {
        public FunctionEntryFilter(IUserBreakpoint bp) {
            super(bp);
        }

        @Override
        protected ExecutionStatusFilterResult breakpointHit(
                IExecutionStatus event) throws DebugException {
            IConnection connection = event.getConnection();
            IExecutionContext context = event.getExecutionContext();

            functionEntryHit(connection, context);

            // Produce breakpoint here
            IUserBreakpoint breakpoint = createTemporaryBreakpoint(connection,
                    context, event.getStopAddress().getAddress());

            // A null breakpoint means no temporary stop is wanted for this entry; resume still
            // runs as usual.
            if (breakpoint != null) {
                // create new filter
                TemporaryBreakpointFilter returnFilter = new TemporaryBreakpointFilter(
                        breakpoint);
                // The temporary breakpoint is limited to the owning process context, not to the
                // task that hit the entry.
                breakpoint.setExecutionContexts(connection, context,
                        Collections.singletonList(getProcessContext(context)));

                // register filter
                connection.getRunControl().addStopFilter(returnFilter,
                        FilterPriorities.OS_ABSTRACTION);
                // Tracked so cleanUp can remove filters whose breakpoint was never hit; every
                // entry hit adds one, so several can be pending at once.
                tempFilters.add(returnFilter);
            }

            // Continue execution or not depending on whether there is a
            // software breakpoint or it
            // is friendly to us for only having one breakpoint
            return BreakOnEntryAndTemporaryHandler.this.resume(event,
                    connection);
        }

        /**
         * Falls back to the given context when it carries no OS_EXEC_CONTEXT property.
         */
        private IExecutionContext getProcessContext(IExecutionContext context)
                throws DebugException {
            // tasks (and processes) have stop-mode as owner.
            // set the target context to be the stop-mode process, not the task
            ExecutionContextProperties props = context.getContextProperties();
            return props
                    .contains(StopModeThread.OS_EXEC_CONTEXT) ? props
                    .getProperty(StopModeThread.OS_EXEC_CONTEXT)
                    : context;
        }
    }

    /**
     * Filter for the temporary breakpoint; on hit it removes itself and its
     * breakpoint, then invokes the temporary breakpoint handler.
     * 
     */
    private class TemporaryBreakpointFilter extends AbstractBreakpointFilter {

        public TemporaryBreakpointFilter(IUserBreakpoint bp) {
            super(bp);
        }

        /**
         * Clean up the breakpoint and filter from the system
         * 
         * @param connection to delete from
         * @param execContext the context that needs cleaned up
         * @throws DebugException on error
         */
        public void cleanup(IConnection connection, IExecutionContext execContext)
                throws DebugException {

            // Delete breakpoint and remove this filter from run control
            deleteBreakpoint(connection, getFilteredBreakpoint(), execContext);
            // This must not touch tempFilters: cleanUp calls it while iterating that set, so
            // removing from it here would break the iteration.
            connection.getRunControl().removeStopFilter(this);
        }

        @Override
        protected ExecutionStatusFilterResult breakpointHit(
                IExecutionStatus event) throws DebugException {
            IConnection connection = event.getConnection();
            IExecutionContext context = event.getExecutionContext();

            // cleanup filter
            cleanup(connection, context);
            // Breakpoint and filter are already gone before temporaryBreakpointHit runs, so each
            // temporary breakpoint is handled at most once.
            tempFilters.remove(this);

            // perform user-defined code
            temporaryBreakpointHit(connection, context);

            // continue execution or not depending on whether there is a
            // software breakpoint or it is friendly to us for only having one
            // breakpoint
            return BreakOnEntryAndTemporaryHandler.this.resume(event,
                    connection);
        }

    };

}
