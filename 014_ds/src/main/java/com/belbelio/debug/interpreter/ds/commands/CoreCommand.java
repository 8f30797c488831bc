/*
 * Specialises SetExecutionContextCommand for core execution contexts by supplying its messages and
 * the rule that only contexts of kind CORE qualify. The message for a missing id is built the same
 * way as in CoreApplyCommand, while the current-context and not-supported messages are fixed
 * constants.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class CoreCommand extends SetExecutionContextCommand
{

    public CoreCommand(final ParsedCommand pe, final ICommandHandle handle) throws DSException
    {
        super(pe, handle);
    }
    
    @Override
    protected IMessage getCurrentContextMessage()
    {
        return Messages.CURRENT_CORE;
    }

    @Override
    protected IMessage getUnsupportedCommandMessage()
    {
        return Messages.CORE_NOT_SUPPORTED;
    }

    @Override
    protected IFormattedMessage getNoSuchContextMessage(long id)
    {
        return Messages.NO_SUCH_CONTEXT.format("core", id);
    }
 
    @Override
    protected boolean isSupportedContext(IExecutionContext context)
    {
        // The kind is compared by identity with the CORE constant, so any other kind returns
        // false.
        if (context.getKind() == ExecutionContextKind.CORE) {
            return true;
        }
            
        return false;
    }



}
