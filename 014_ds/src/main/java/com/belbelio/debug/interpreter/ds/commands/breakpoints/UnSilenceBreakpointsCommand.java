/*
 * Clears the silenced state of the selected user breakpoints. The AbstractNumberBreakCommand loop
 * calls bpAction for each one. bpAction sets SILENCED to FALSE on the breakpoint's properties and
 * sends a UserBreakpointChangedEvent so listeners pick up the change. It mirrors
 * SilenceBreakpointsCommand step for step, with the opposite value and unsilenced messages.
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
 * Command that performs an unsilence on all the breakpoints specified with an optional expression.
 */
public class UnSilenceBreakpointsCommand extends AbstractNumberBreakCommand
{
    public UnSilenceBreakpointsCommand(ParsedCommand pe, ICommandHandle commandHandle)
    {
        super(pe, commandHandle);
    }

    @Override
    protected IFormattedMessage getSuccessAllActionMessage()
    {
        return Messages.ALL_BREAKPOINTS_UNSILENCED.format();
    }

    @Override
    protected IFormattedMessage getSuccessActionMessage(BreakNumber breakNum, IUserBreakpoint ubp) throws DebugException
    {
        // Wording is chosen per breakpoint, so watchpoints and breakpoints in one selection each
        // get their own message.
        if(isWatchpoint(ubp))
        {
            return Messages.WATCHPOINT_UNSILENCED.format(breakNum.userBpNum);
        }
        return Messages.BREAKPOINT_UNSILENCED.format(breakNum.userBpNum);
    }

    @Override
    protected void bpAction(IConnection context, IExecutionContext state_context, DSInternalState state, Tuple<BreakNumber, IUserBreakpoint> bp)
            throws DSException, BreakpointException
    {
    	/* Set the "silent" attribute for the user breakpoint to FALSE */ 
    	UserBreakpointProperties props = bp.tb.getUserBreakpointProperties();
    	try
        {
    		// Sets an explicit FALSE rather than removing the property.
    		props.setProperty(UserBreakpointProperties.SILENCED, Boolean.FALSE);
    		// The event follows the property change so listeners read the cleared value. A failing
    		// setProperty means no event is sent.
    		context.getEventSource().sendEvent(new UserBreakpointChangedEvent(context , bp.tb));    		
        }
        catch (DebugException pe)
        {
        	// Converted to a BreakpointException to fit bpAction's declared exceptions. The
        	// message is kept, and the original's cause is passed rather than the exception
        	// itself.
        	throw new BreakpointException(pe.getFormattedMessage(),pe.getCause());
        }
    }
}
