/*
 * Resolves deferred user breakpoints, either the numbered ones or all of them, through the
 * AbstractNumberBreakCommand loop that calls bpAction for each selected breakpoint. For each
 * deferred breakpoint, it asks the user breakpoint control to resolve it against the symbol
 * context of the execution context. It then records the number in resolvedBps and adds a warning
 * if the breakpoint is enabled but skipped. getSuccessAllActionMessage reads resolvedBps to report
 * the resolved numbers in sorted order, so it gives a full list only after bpAction has run for
 * every breakpoint.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A command to resolve a pending breakpoints. 
 * The 'mixed in' items, which are raised by the resolving, 
 * items are output once the operation of resolving breakpoints has finished.
 */
public class ResolvePendedBreakpoints extends AbstractNumberBreakCommand
{    
    /**
     * Public name constant for this command.
     */
    public static final String RESOLVE_PENDED_BP_NAME = "resolve";
    
    // A list of the breakpoint ids that have been resolved.
    private List<Integer> resolvedBps = new ArrayList<Integer>();
    
    /**
     * Create a command that will perform the actions needed to resolve breakpoints.
     *  
     * @param pe The parsed command to resolve the breakpoints with, if no breakpoints are specified then all 
     * breakpoints are resolved.
     */
    public ResolvePendedBreakpoints(ParsedCommand pe, ICommandHandle handle) {
        super(pe,handle);
    }

    @Override
    protected void bpAction(IConnection context, IExecutionContext state_context, DSInternalState state, Tuple<BreakNumber, IUserBreakpoint> bp)
            throws DSException, BreakpointException
    {
        try
        {
            // Breakpoints that are not deferred are left alone and not recorded, so they never
            // appear in the summary list.
            if (bp.tb.isDeferred())
            {
                IUserBreakpointControl ubc = context.getUserBreakpointControl();
                ubc.resolveUserBreakpoint(state_context, bp.tb, state.getSymbolContext(state_context));
                // The number is recorded only after resolveUserBreakpoint returns; if it throws,
                // the number is not added.
                resolvedBps.add(bp.ta.userBpNum);
                
                // A breakpoint that resolves but is both skipped and enabled gets a warning rather
                // than an error. A disabled skipped breakpoint produces no warning.
                if(bp.tb.isSkipped() && bp.tb.isEnabled())
                {
                    getCommandResult().addWarning(getSkipWarning(bp.tb, bp.ta));
                }
            }
        }
        catch (BreakpointResolutionException re)
        {
            // When all breakpoints are processed (allBps from the base class), a resolution
            // failure is swallowed so the rest can continue. For an explicit selection, it is
            // rethrown with the breakpoint number added.
            if (!allBps)
            {
                throw new BreakpointResolutionException(Messages.FAILED_TO_RESOLVE.format(bp.ta.userBpNum), re);
            }
        }        
        catch (DebugException e)
        {
            // Any other DebugException does not stop the command: it becomes an error on the
            // shared result, keyed by breakpoint number.
            getCommandResult().addError(new DSException(Messages.FAILED_ENABLE.format(bp.ta.userBpNum)));
        }
    }

    @Override
    protected IFormattedMessage getSuccessActionMessage(BreakNumber breakNum,
                                                        IUserBreakpoint userBreakpoint) throws DebugException 
    {
        if(isWatchpoint(userBreakpoint))
        {
            // Watchpoints and breakpoints get separate wording, both keyed by the user-visible
            // number.
            return Messages.WATCHPOINT_RESOLVED.format(breakNum.userBpNum);
        }
        return Messages.RESOLVED_BP.format(breakNum.userBpNum);
    }

    @Override
    protected IFormattedMessage getSuccessAllActionMessage() 
    {
        StringBuilder resolved = new StringBuilder();
        // An empty list gives the no-breakpoints message instead of a message with an empty number
        // list.
        if(resolvedBps.size() == 0)
        {
            return Messages.RESOLVE_NO_BREAKPOINTS.format();
        }
        // The separator starts empty so there is no leading comma; after the first number it
        // becomes ", ".
        String separator = "";
        // Sorts in place, ascending, so the output does not depend on processing order. For
        // example, resolving 5, 2 and 9 gives "2, 5, 9".
        Collections.sort(resolvedBps);
        for(Integer i : resolvedBps) 
        {
            resolved.append(separator);
            resolved.append(i.toString());
            separator = ", ";
        }
        return Messages.RESOLVED_ALL_PENDING_BREAKPOINTS.format(resolved.toString());
    }
    
    /**
     * Unlike the success messages, these warnings are formatted with the BreakNumber itself rather
     * than its userBpNum.
     */
    private IFormattedMessage getSkipWarning(IUserBreakpoint bp, BreakNumber num) throws DebugException 
    {
        if (isWatchpoint(bp))
        {
            return Messages.WATCHPOINT_WILL_BE_SKIPPED.format(num);
        }
        return Messages.BREAKPOINT_WILL_BE_SKIPPED.format(num);
    }
}
