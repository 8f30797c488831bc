/*
 * Implements the loop continue statement by always throwing a ConditionalActionException of kind
 * LOOP_CONTINUE. It is passed on or dropped the same way as a break: IfEndAction and the default
 * ConditionalEndAction rethrow it, and the DEFINE and DOCUMENT end actions drop it. It extends
 * AbstractDSCommand directly, not FlowControlCommand.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class LoopContinueCommand extends AbstractDSCommand
{

    public LoopContinueCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public void validate(IConnection context, DSInternalState state) throws DSException
    {
        // Continue takes no flags and no arguments, so any of them fails validation before execute
        // runs.
        super.checkNoFlags();
        if (getRawParameters().size() > 0)
        {
            throw new DSException(Messages.ARGS_NOT_ALLOWED.format(getCommandText()));
        }
    }

    /**
     * The exception carries FLOW_CONTROL_AT_TOP_LEVEL with the command text, the message that fits
     * when no enclosing loop catches it.
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext executionContext, DSInternalState state)
            throws DebugException
    {
        // If this is encountered outside of a loop it is considered an error, so throw will do

        throw new ConditionalActionException(Messages.FLOW_CONTROL_AT_TOP_LEVEL.format(getCommandText()),
                    ConditionalActionException.ActionKind.LOOP_CONTINUE);
    }
}
