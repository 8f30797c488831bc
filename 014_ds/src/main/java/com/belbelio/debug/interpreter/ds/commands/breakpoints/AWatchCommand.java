/*
 * Specialises AbstractWatchCommand for awatch by passing it the data-access-address breakpoint
 * condition and supplying the messages used when setting or parsing the watchpoint fails.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

public class AWatchCommand extends AbstractWatchCommand
{
    /**
     * Construct an awatch command.
     * @param pe parsed command from console.
     * @param handle handle to the command factory.
     * @throws DebugException on failure
     */
    public AWatchCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException
    {
        // DATA_ACCESS_ADDRESS is the only value this class adds; the parsed command and handle
        // pass through unchanged.
        super(pe, handle, BreakpointConditions.DATA_ACCESS_ADDRESS);
    }

    @Override
    protected IFormattedMessage getFailedActionMessage()
    {
        // Formats with the inherited orginalExpression field, so the error names the expression
        // the user gave.
        return Messages.WATCHPOINT_NOT_SET.format(orginalExpression);
    }

    @Override
    protected IFormattedMessage getFailedParseMessage()
    {
        // Takes no arguments, so unlike the action message this error does not echo the input.
        return Messages.FAILED_TO_PARSE_AWATCH_POINT_SET_COMMAND.format();
    }

}
