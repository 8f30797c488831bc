package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Controller for break-stop-on-threads command, which associates a breakpoint
 * with a set of threads.
 */
public class BreakStopOnThreadCommand extends BreakStopExecutionContextCommand {

    /**
     * Constructor. Builds a new instance of this command.
     *
     * @param pe the parsed command origin.
     * @param handle the handle to this command.
     *
     * @throws DebugException thrown by superclass.
     */
    public BreakStopOnThreadCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
        super(pe, handle);
    }

    @Override
    public String getCommandText() {
        return "break-stop-on-threads";
    }

    @Override
    protected boolean isSupportedContext(IExecutionContext context) {
        // Any kind other than CORE counts as a thread. This is the complement of the core command,
        // so contexts of every other kind fall here.
        if (context.getKind() != ExecutionContextKind.CORE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected IFormattedMessage getNoSuchContextMessage(String id) {
        // "thread" is inserted into the shared no-such-context message.
        return Messages.NO_SUCH_CONTEXT.format("thread", id);
    }

    @Override
    protected IMessage getUnsupportedMessage() {
        return Messages.THREAD_BREAKPOINTS_UNSUPPORTED;
    }

}
