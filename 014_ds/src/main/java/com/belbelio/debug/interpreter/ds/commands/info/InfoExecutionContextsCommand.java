/*
 * Shared engine for 'info' commands that list execution contexts as tables. execute gets the
 * connection's execution context control, asks the subclass for a filter, and then lists clusters.
 * With no clusters it prints one table over listExecContents; otherwise it prints one table per
 * cluster under the cluster's name, with a blank line between clusters. Each table is built by
 * filtering, then asking the subclass for headers once and for one row per kept context, so a
 * subclass may fix its column layout while building headers. Helpers turn a context's number,
 * name, kind, identifiers, state and current location into cell text.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.TableRenderer;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.stack.StackPrinter;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;
import com.belbelio.util.Platform;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply the filter and the header and row arrays, and may override the listing and
 * cluster methods.
 */
public abstract class InfoExecutionContextsCommand extends AbstractDSCommand {

    public InfoExecutionContextsCommand(ParsedCommand pc, ICommandHandle handle) {
        super(pc, handle);
    }

    @Override
    public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state)
            throws DSException {
        ICommandResult result = getCommandResult();
        // Fails before anything is added to the result when the connection has no execution
        // context control.
        IExecutionContextControl execContextControl = getExecutionContextControl(connection);
        IExecutionContextFilter filter = getExecutionContextFilter(execContextControl);
        // A DebugException from any step is added to the result as an error rather than thrown, so
        // tables already printed for earlier clusters stay in the result.
        try {
            List<IExecutionContextCluster> clusters = listClusters(connection);
            if (clusters.isEmpty()) {
                List<IExecutionContext> contexts = listExecContents(connection);
                printTable(connection, execContext, state, result, contexts, filter);
            } else {
                int count = 0;
                for (IExecutionContextCluster cluster : clusters) {
                    // The blank line goes before every cluster but the first, so three clusters
                    // get two separators.
                    if (count > 0) {
                        result.addInfo(new UnlocalisedMessage("") );
                    }
                    result.addInfo(Messages.CLUSTER_NAME.format(cluster.getName()));
                    // Cluster tables use the cluster's own contexts, not listExecContents.
                    List<IExecutionContext> contexts = cluster.listExecutionContexts();
                    printTable(connection, execContext, state, result, contexts, filter);
                    ++count;
                }
            }
        } catch (DebugException de) {
            result.addError(de);
        }
        return result;
    }

    private void printTable(IConnection connection, IExecutionContext execContext, DSInternalState state, ICommandResult result,
                            List<IExecutionContext> contexts, IExecutionContextFilter filter)
            throws DebugException {
        // filter the list
        List<IExecutionContext> filtered = filter(filter, contexts);
        // Headers are requested once per table, after filtering and before any row, so a subclass
        // can pick a layout in getTableHeaders and rely on it in getTableRow.
        TableRenderer table = new TableRenderer(getTableHeaders(connection, filtered));
        for (IExecutionContext context : filtered) {
            table.addRow(getTableRow(context, connection, execContext, state));
        }
        result.addInfo(new UnlocalisedMessage(table.toString()));
    }

    private List<IExecutionContext> filter(IExecutionContextFilter filter, List<IExecutionContext> contexts) {
        // Builds a new list in input order; an empty input yields a table with no rows.
        List<IExecutionContext> filtered = new ArrayList<IExecutionContext>();
        for (IExecutionContext context : contexts) {
            if (filter.returnContext(context)) {
                filtered.add(context);
            }
        }
        return filtered;
    }

    /**
     * Chooses which contexts appear in each table; it is called once per execute.
     */
    protected abstract IExecutionContextFilter getExecutionContextFilter(IExecutionContextControl tc);

    /**
     * By default lists every context on the connection; hasStopModeContexts uses it too, so
     * overriding it changes both.
     */
    protected List<IExecutionContext> listExecContents(IConnection connection) throws DebugException {
        return connection.listAllExecutionContexts();
    }

    @Override
    public void validate(IConnection context, DSInternalState state) throws DSException {
        List<Parameter> params = getParameters();
        // The command takes no parameters, so any parameter at all is rejected.
        if (params.size() != 0) {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
    }

    protected List<IExecutionContextCluster> listClusters(IConnection connection) throws DebugException {
        // An empty list means no cluster headings and a single table.
        return Collections.emptyList();
    }

    protected abstract String[] getTableHeaders(IConnection connection, List<IExecutionContext> contexts) throws DebugException;

    protected abstract String[] getTableRow(IExecutionContext context, IConnection connection,
                                            IExecutionContext execContext, DSInternalState state)
        throws DebugException;

    protected boolean hasStopModeContexts(IConnection connection) throws DebugException {
        boolean hasThreads = false;
        // Returns true as soon as one listed context carries the stop mode marker property, and
        // false for an empty list.
        List<IExecutionContext> contexts = listExecContents(connection);
        for (IExecutionContext context : contexts) {
            if (context.getContextProperties().contains(StopModeThread.IS_STOP_MODE_CONTEXT)) {
                hasThreads = true;
                break;
            }
        }
        return hasThreads;
    }

    protected String getNumber(IExecutionContext context, IExecutionContext execContext, DSInternalState state)
        throws DebugException {
        int debuggeridentifier = context.getDebuggerIdentifier();
        String threadnumber = Integer.toString(debuggeridentifier);
        // The context the command runs in is marked, so debugger identifier 3 shows as "* 3" there
        // and as "3" elsewhere.
        if (context.equals(execContext)) {
            threadnumber = "* " + threadnumber; //$NON-NLS-1$
        }
        return threadnumber;
    }

    protected String getIndentifier(IExecutionContext context) throws DebugException {
        return String.valueOf(context.getIdentifier());
    }

    protected String getParentIdentifier(IExecutionContext context) throws DebugException {
        String parentId = "";
        // A context without a parent identifier gives an empty cell.
        if (context.getContextProperties().hasParentIdentifier()) {
            parentId = String.valueOf(context.getContextProperties().getParentIdentifier());
        }
        return parentId;
    }

    protected String getName(IExecutionContext context) {
        // A null name gives an empty cell.
        return context.getName() != null ? context.getName() : "";
    }

    protected String getKind(IExecutionContext context) {
        return context.getKind().toString();
    }

    protected String getOSState(IExecutionContext context) throws DebugException {
        String osState = "";
        // Empty when the context has no OS state property; otherwise the state's label.
        if (context.getContextProperties().hasOsExecContextState()) {
            osState = context.getContextProperties().getOsExecContextState().getLabel();
        }
        return osState;
    }

    /**
     * Checks run in a fixed order and the first match wins, so a context reported as both paused
     * and stopped shows as paused. If nothing matches, the result is the localised unknown text.
     * Being static, it can be called without an instance.
     */
    public final static String getState(IExecutionContext execContext, IConnection connection) {
        Messages stateName = Messages.UNKNOWN;
        if (connection.isHeldInReset(execContext)) {
            stateName = Messages.HELD_IN_RESET;
        } else if (connection.isPoweredDown(execContext)) {
            stateName = Messages.POWERED_DOWN;
        } else if (connection.isPaused(execContext)) {
            stateName = Messages.PAUSED;
        } else if (connection.isTerminated(execContext)) {
            stateName = Messages.TERMINATED;
        } else if (connection.isStopped(execContext)) {
            stateName = Messages.STOPPED;
        } else if (connection.isRunning(execContext)) {
            stateName = Messages.RUNNING;
        }
        return (stateName.getLocalisedValue());
    }

    protected String getCurrentLocation(IExecutionContext execContext, IConnection connection, DSInternalState state)
        throws DebugException {
        String where;
        // Only a stopped context shows a code location; the other states map to fixed localised
        // text, and anything unmatched falls through to the running text. Held in reset and
        // powered down are checked before stopped, so those states take priority.
        if (connection.isHeldInReset(execContext)) {
            where = Messages.HELD_IN_RESET_STATE.getLocalisedValue();
        } else if (connection.isPoweredDown(execContext)) {
            where = Messages.POWERED_DOWN_STATE.getLocalisedValue();
        } else if (connection.isStopped(execContext)) {
            where = getTopStackFrame(connection, state, execContext);
        } else if (connection.isHeldInReset(execContext)) {
            where = Messages.HELD_IN_RESET_STATE.getLocalisedValue();
        } else if (connection.isPoweredDown(execContext)) {
            where = Messages.POWERED_DOWN_STATE.getLocalisedValue();
        } else if (connection.isPaused(execContext)) {
            where = Messages.PAUSED_STATE.getLocalisedValue();
        } else if (connection.isTerminated(execContext)) {
            where = Messages.TERMINATED.getLocalisedValue();
        } else {
            where = Messages.RUNNING_STATE.getLocalisedValue();
        }
        return where;
    }

    private String getTopStackFrame(IConnection connection, DSInternalState state,
                                    IExecutionContext execContext)
        throws DebugException {
        // The stack printer writes into an in-memory buffer with its level format cleared and 1
        // and 1 passed as the frame arguments. Only the text before the first platform line
        // separator is kept, giving a single line for the cell.
        CharArrayWriter caw = new CharArrayWriter();
        StackPrinter printer = new StackPrinter();
        printer.setLevelFormat("");
        printer.printStackFrames(connection, state, 1, 1, caw, execContext, false);
        return caw.toString().split(Platform.LS)[0];
    }

    /**
     * Wraps the DebugException so the caller gets a DSException carrying the no-thread-support
     * message and the original cause.
     */
    private IExecutionContextControl getExecutionContextControl(IConnection connection) throws DSException {
        try {
            return connection.getExecutionContextControl();
        } catch (DebugException e) {
            throw new DSException(Messages.NO_THREAD_SUPPORT, e);
        }
    }
}
