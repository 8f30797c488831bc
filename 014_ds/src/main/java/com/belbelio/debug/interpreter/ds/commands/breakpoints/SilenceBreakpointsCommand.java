/*
 * Marks user breakpoints as silenced. The AbstractNumberBreakCommand loop calls bpAction for each
 * selected breakpoint. bpAction sets the SILENCED property to TRUE on the breakpoint's properties,
 * then sends a UserBreakpointChangedEvent on the connection's event source. The success messages
 * use different wording for watchpoints and breakpoints.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointChangedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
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

/**
 * The command handle the 'silence' breakpoints commands.
 * It extends the numbered breakpoint command by just changing the actions that are performed.
 */
public class SilenceBreakpointsCommand extends AbstractNumberBreakCommand
{
    public SilenceBreakpointsCommand(ParsedCommand pe, ICommandHandle handle) 
    {
        super(pe,handle);
    }

    @Override
    protected IFormattedMessage getSuccessAllActionMessage()
    {
        return Messages.ALL_BREAKPOINTS_SILENCED.format();
    }

    @Override
    protected IFormattedMessage getSuccessActionMessage(BreakNumber breakNum,IUserBreakpoint ubp) throws DebugException
    {
        // Checked for each breakpoint, so a mixed selection reports each one with its own wording.
        if(isWatchpoint(ubp))
        {
            return Messages.WATCHPOINT_SILENCED.format(breakNum.userBpNum);   
        }
        return Messages.BREAKPOINT_SILENCED.format(breakNum.userBpNum);
    }

    @Override
    protected void bpAction(IConnection context, IExecutionContext state_context, DSInternalState state,
                            Tuple<BreakNumber, IUserBreakpoint> bp) throws DSException, BreakpointException
    {
        /* Set the "silent" attribute for the user breakpoint to TRUE */
        UserBreakpointProperties props = bp.tb.getUserBreakpointProperties();
        try
        {
            // Sets the value in place on the property object returned by the breakpoint.
            props.setProperty(UserBreakpointProperties.SILENCED, Boolean.TRUE);
            // The event is sent after the property is set, so listeners see the new value. If
            // setProperty throws, no event is sent.
            context.getEventSource().sendEvent(new UserBreakpointChangedEvent(context , bp.tb));
        }
        catch (DebugException pe)
        {
            // Re-raised as a BreakpointException, one of the only two checked exception types
            // bpAction declares. It keeps the formatted message and uses the original's cause
            // rather than the original exception.
            throw new BreakpointException(pe.getFormattedMessage(),pe.getCause());
        }
    }
}
