/*
 * Supplies the core-specific pieces to ExecutionContextApplyCommand: which execution contexts
 * qualify and which messages report a missing context id or bad parameters. Only contexts whose
 * kind is CORE are accepted, and every other kind is rejected.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

/**
 * Applies a command to execution contexts of the core kind.
 * 
 */
public class CoreApplyCommand extends ExecutionContextApplyCommand
{
    /**
     * Constructor
     * 
     * @param pe the parsed command
     * @param handle the handle for this command
     */
    public CoreApplyCommand(final ParsedCommand pe, final ICommandHandle handle) throws DebugException {
        super(pe, handle);
    }

    @Override
    protected boolean isSupportedContext(IExecutionContext context)
    {
        if (context.getKind() == ExecutionContextKind.CORE) {
            return true;
        }
            
        return false;
    }

    @Override
    protected IFormattedMessage getNoSuchContextMessage(final long id)
    {
     // The missing id is formatted into the message together with the word core, the same way
     // CoreCommand reports it.
     return Messages.NO_SUCH_CONTEXT.format("core", id);
    }

    @Override
    protected IFormattedMessage getCommandParamsErrorMessage()
    {
        // The word core is formatted into the message that reports bad parameters for this
        // command.
        return Messages.CORE_APPLY_NEEDS.format("core");
    }

}
