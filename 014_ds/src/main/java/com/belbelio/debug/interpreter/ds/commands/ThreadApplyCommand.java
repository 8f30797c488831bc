/*
 * Supplies the thread form of ExecutionContextApplyCommand: any context whose kind is not CORE is
 * accepted, and the messages for an unknown number or bad parameters are formatted with "thread".
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

public class ThreadApplyCommand extends ExecutionContextApplyCommand 
{
    public ThreadApplyCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException 
    {
        super(pe, handle);
    }

    @Override
    protected boolean isSupportedContext(IExecutionContext context) 
    {
        // Core is the only kind rejected, so every other context kind counts as a thread here.
        return context.getKind() != ExecutionContextKind.CORE;
        
    }

    @Override
    protected IFormattedMessage getNoSuchContextMessage(long number) 
    {
        return Messages.NO_SUCH_CONTEXT.format("thread", number); //$NON-NLS-1$
    }

    @Override
    protected IFormattedMessage getCommandParamsErrorMessage() 
    {
        return Messages.CORE_APPLY_NEEDS.format("thread"); //$NON-NLS-1$
    }
}
