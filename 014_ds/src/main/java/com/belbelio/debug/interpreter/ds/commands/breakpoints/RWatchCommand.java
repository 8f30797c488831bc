/*
 * Read watchpoint command: passes the DATA_READ_ADDRESS condition to AbstractWatchCommand and
 * supplies the two messages used when setting or parsing fails.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

public class RWatchCommand extends AbstractWatchCommand 
{
    public RWatchCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException
    {
        // The condition key is the only thing separating this command from WatchCommand, which
        // passes DATA_WRITE_ADDRESS.
        super(pe, handle, BreakpointConditions.DATA_READ_ADDRESS);
    }
    
    @Override
    protected IFormattedMessage getFailedActionMessage()
    {
        // Puts the inherited orginalExpression into the message so the user sees which expression
        // failed. WatchCommand uses the same message, so this text does not distinguish read from
        // write watchpoints.
        return Messages.WATCHPOINT_NOT_SET.format(orginalExpression);
    }
    
    @Override
    protected IFormattedMessage getFailedParseMessage()
    {
        // Unlike the set-failure message, the parse-failure message is specific to read
        // watchpoints.
        return Messages.FAILED_TO_PARSE_RWATCH_POINT_SET_COMMAND.format();
    }
}
