/*
 * Defines the while command as an if command with its own missing-parameter message and an end
 * action that replays the scope's body while the expression holds.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class WhileCommand extends IfCommand
{
    public WhileCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    protected Messages getNoParamError()
    {
        return Messages.NO_PARAM_TO_WHILE;
    }

    @Override
    protected ScopeEndAction getEndAction()
    {
        return new WhileEndAction(expr);
    }
}
