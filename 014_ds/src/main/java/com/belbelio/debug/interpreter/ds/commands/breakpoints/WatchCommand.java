/*
 * Write watchpoint command: passes the DATA_WRITE_ADDRESS condition to AbstractWatchCommand and
 * supplies its failure messages.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

public class WatchCommand extends AbstractWatchCommand
{
    public WatchCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException
    {
        // The write-address key is what separates this command from RWatchCommand, which passes
        // DATA_READ_ADDRESS.
        super(pe, handle, BreakpointConditions.DATA_WRITE_ADDRESS);
    }
    
    @Override
    protected IFormattedMessage getFailedActionMessage()
    {
        // Shares WATCHPOINT_NOT_SET with RWatchCommand, using the inherited orginalExpression to
        // name the expression that was not set.
        return Messages.WATCHPOINT_NOT_SET.format(orginalExpression);
    }

    @Override
    protected IFormattedMessage getFailedParseMessage()
    {
        // Unlike the set-failure message, the parse-failure message is specific to write
        // watchpoints.
        return Messages.FAILED_TO_PARSE_WATCH_POINT_SET_COMMAND.format();
    }
}
