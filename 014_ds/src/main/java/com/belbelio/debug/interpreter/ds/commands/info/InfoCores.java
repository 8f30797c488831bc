/*
 * Lists the target's cores as a table through the shared execution-context listing. The base
 * command asks this class for the core filter, for the active contexts or, when clusters exist,
 * for one table per cluster, and then for headers and one row per core. The header choice is made
 * once per table and kept in a field that row building reads, so because headers are built before
 * rows, each row has the same width as its header. When stop mode contexts are present, an extra
 * OS process column names the stop mode context that sits on each stopped core.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

import java.util.List;

public class InfoCores extends InfoExecutionContextsCommand {

    /**
     * Set by getTableHeaders and read by getTableRow; true selects the five-column layout with the
     * OS process column, and false selects the four-column one.
     */
    private boolean outputProcess = false;

    public InfoCores(ParsedCommand pe, ICommandHandle handle) {
        super(pe, handle);
    }

    @Override
    protected IExecutionContextFilter getExecutionContextFilter(final IExecutionContextControl tc) {
        // The base printTable applies the control's default core filter to each list before any
        // row is drawn.
        return tc.getDefaultCoreFilter();
    }

    @Override
    protected List<IExecutionContext> listExecContents(IConnection connection) throws DebugException {
        // Only active contexts are listed here; hasStopModeContexts also goes through this method,
        // so the stop mode check sees the same set.
        return connection.listActiveExecutionContexts();
    }

    @Override
    protected List<IExecutionContextCluster> listClusters(IConnection connection) throws DebugException {
        // A non-empty list makes the base print one titled table per cluster instead of a single
        // table over the active contexts.
        return connection.listAllClusters();
    }

    @Override
    protected String[] getTableHeaders(IConnection connection, List<IExecutionContext> contexts) throws DebugException {
        String[] headers = null;
        // The check scans the active contexts for the stop mode marker, not the contexts passed
        // in, so with clusters every table gets the same layout.
        if (hasStopModeContexts(connection)) {
            outputProcess = true;
            headers = new String[] {Messages.THREAD_NUMBER.getLocalisedValue(), Messages.NAME.getLocalisedValue(),
                    Messages.OS_PROCESS.getLocalisedValue(), Messages.THREAD_STATE.getLocalisedValue(),
                    Messages.WHERE.getLocalisedValue()};
        } else {
            headers = new String[] {Messages.THREAD_NUMBER.getLocalisedValue(), Messages.NAME.getLocalisedValue(),
                    Messages.THREAD_STATE.getLocalisedValue(), Messages.WHERE.getLocalisedValue()};
        }
        return headers;
    }

    @Override
    protected String[] getTableRow(IExecutionContext context, IConnection connection,
                                   IExecutionContext execContext, DSInternalState state)
        throws DebugException {
        String[] row;
        // Cells must follow the header array chosen above, so the process cell sits third, between
        // name and state.
        if (outputProcess) {
            row = new String[] {getNumber(context, execContext, state), getName(context), getOSProcess(connection, context),
                    getState(context, connection), getCurrentLocation(context, connection, state)};
        } else {
            row = new String[] {getNumber(context, execContext, state), getName(context), getState(context, connection),
                    getCurrentLocation(context, connection, state)};
        }
        return row;
    }

    // If the core is running, held in reset, powered down or paused there is
    // no process to report. Otherwise return the identifier of the stop mode
    // context whose underlying execution context is the core.
    private String getOSProcess(IConnection connection, IExecutionContext core) throws DebugException {
        String process = null;
        if (!(connection.isRunning(core) || connection.isHeldInReset(core) ||
                connection.isPoweredDown(core) || connection.isPaused(core))) {
            // All contexts are scanned, not just active ones, and the first whose
            // underlying-context property equals the core wins; its numeric identifier becomes the
            // cell text.
            List<IExecutionContext> contexts = connection.listAllExecutionContexts();
            for (IExecutionContext context : contexts) {
                ExecutionContextProperties props = context.getContextProperties();
                if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)) {
                    IExecutionContext underlying = props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
                    if (core.equals(underlying)) {
                        process = Long.toString(context.getIdentifier());
                        break;
                    }
                }
            }
        }
        // Stays null when the core is in one of the excluded states or when no stop mode context
        // points at it.
        return process;
    }
}
