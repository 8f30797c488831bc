package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.engine.breakpoints.BreakpointUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Run the clear command that attempts to delete any user breakpoints
 * at the specified location, returning internal errors if unsuccessful.
 */
public class ClearCommand extends AbstractInstructionBreakFindCommand {

    /**
     * The -p and -d flags are rejected for clear. The superclass receives this list.
     */
    private static final List<String> unsupportedFlags;

    static {
        List<String> contents = new ArrayList<String>();
        contents.add("-p");
        contents.add("-d");
        unsupportedFlags = Collections.unmodifiableList(contents);
    }

    /**
     * Constructor. Builds a new instance of this command.
     *
     * @param pe the parsed command origin.
     * @param handle the handle to this command.
     *
     * @throws DebugException thrown by superclass.
     */
    public ClearCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
        super(pe, handle, unsupportedFlags);
    }

    @Override
    protected IUserBreakpoint performActionOnAddresses(IExecutionContext execContext,
                                                       Collection<IExecutionContext> contexts, IConnection connection,
                                                       DSInternalState state,
                                                       IUserBreakpointLocation loc) throws DebugException {

        IUserBreakpointControl bpControl = connection.getUserBreakpointControl();
        
        // First, look for breakpoints set at the specified address.
        try {
            ISymbolContext symbolContext = state.getSymbolContext(execContext);
            // Resolution failure goes to the deferred-breakpoint search in the catch block, not
            // straight to the caller.
            Set<IAddress> addrs = loc.resolveAddresses(symbolContext);
            
            // An address with no breakpoints deletes nothing and reports nothing.
            List<IUserBreakpoint> breakpoints = BreakpointUtil.getUserBpsAtAddress(connection, addrs);
                        
            for (IUserBreakpoint ubp : breakpoints) {
                // Only user breakpoints modifiable by the user should be deleted.
                if (ubp.isUserModifiable()) {
                    // Breakpoints the user cannot modify are skipped silently, with no message.
                    bpControl.deleteUserBreakpoint(ubp, execContext);
                    // The ID is read from the deleted breakpoint object. Deletion does not stop
                    // this read, and the cast assumes an Integer value.
                    int id = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
                    getCommandResult().addInfo(Messages.BREAKPOINT_DELETED.format(id));
                }
            }

            // Null means no out-of-band message is needed. Every report goes through the command
            // result.
            return null;
        } catch (BreakpointResolutionException re) {
            // look for deferred breakpoints that match the location we're interested in
            if (clearPendingBreakpoints(connection, loc, execContext) == 0) {
                // The original resolution error is raised only when no deferred breakpoint matched
                // either.
                throw re;
            }

            // we've handled the deletion of the breakpoint, null return
            // indicates that no additional out of band command message is required
            return null;
        }
    }

    /**
     * Clear any pending breakpoints that exist with the target user breakpoint location loc
     * @param connection connection to get pending breakpoints from
     * @param loc location to filter by
     * @param execContext execution context to delete pending breakpoints under
     * @return the number of pending breakpoints deleted
     * @throws DebugException on failure to find or delete pending breakpoints
     */
    private int clearPendingBreakpoints(IConnection connection, IUserBreakpointLocation loc, IExecutionContext execContext) throws DebugException {
        int count = 0;
        IUserBreakpointControl ubc = connection.getUserBreakpointControl();
        // Iterating over a copy means deletions made inside the loop cannot disturb the walk.
        List<IUserBreakpoint> ubps = new ArrayList<IUserBreakpoint>(ubc.listUserBreakpoints());
        for (IUserBreakpoint ubp : ubps) {
            // Only deferred breakpoints whose location equals the requested one are removed.
            // Resolved breakpoints are left alone.
            if (ubp.isDeferred() && ubp.isUserModifiable() && ubp.getBreakLocation().equals(loc)) {
                ubc.deleteUserBreakpoint(ubp, execContext);
                int id = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
                getCommandResult().addInfo(Messages.BREAKPOINT_DELETED.format(id));
                count++;
            }
        }

        // Zero tells the caller to rethrow the resolution error.
        return count;
    }

    @Override
    protected boolean acceptCondition() {
        // Clear takes no condition expression.
        return false;
    }

    @Override
    protected IFormattedMessage getFailedActionMessage() {
        return Messages.UNABLE_TO_CLEAR_BREAKPOINT.format();
    }

    @Override
    protected IFormattedMessage getFailedParseMessage() {
        return Messages.FAILED_TO_PARSE_CLEAR_COMMAND.format();
    }

}
