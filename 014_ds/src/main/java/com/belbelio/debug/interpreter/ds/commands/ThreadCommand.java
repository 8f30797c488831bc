/*
 * Makes SetExecutionContextCommand work on threads by supplying its current-thread, not-supported
 * and unknown-number messages. Its kind filter rejects only CORE contexts, and the base class uses
 * that same filter twice: to decide whether the command is available at all, and whether a
 * numbered context may become current.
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

public class ThreadCommand extends SetExecutionContextCommand {

    public ThreadCommand(ParsedCommand pe, ICommandHandle handle)
            throws DSException {
        super(pe, handle);
    }

    @Override
    protected IMessage getCurrentContextMessage() {
        return Messages.CURRENT_THREAD;
    }

    @Override
    protected IMessage getUnsupportedCommandMessage() {
        return Messages.THREAD_NOT_SUPPORTED;
    }

    @Override
    protected IFormattedMessage getNoSuchContextMessage(long number) {
        return Messages.NO_SUCH_CONTEXT.format("thread", number); //$NON-NLS-1$
    }

    @Override
    protected boolean isSupportedContext(IExecutionContext context) {
        return context.getKind() != ExecutionContextKind.CORE;
    }

}
