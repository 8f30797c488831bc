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
 * Controller for break-stop-on-cores command, which associates a breakpoint
 * with a set of cores.
 */
public class BreakStopOnCoreCommand extends BreakStopExecutionContextCommand {

    /**
     * Constructor. Builds a new instance of this command.
     *
     * @param pe the parsed command origin.
     * @param handle the handle to this command.
     *
     * @throws DebugException thrown by superclass.
     */
    public BreakStopOnCoreCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
        super(pe, handle);
    }

    @Override
    public String getCommandText() {
        // This name is also used in argument-count error messages from the base class.
        return "break-stop-on-cores";
    }

    @Override
    protected boolean isSupportedContext(IExecutionContext context) {
        // Only CORE contexts count. This is the exact complement of the thread command's test, so
        // every context belongs to exactly one of the two commands.
        if (context.getKind() ==  ExecutionContextKind.CORE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected IFormattedMessage getNoSuchContextMessage(String id) {
        // "core" is inserted into the shared no-such-context message.
        return Messages.NO_SUCH_CONTEXT.format("core", id);
    }

    @Override
    protected IMessage getUnsupportedMessage() {
        return Messages.CORE_BREAKPOINTS_UNSUPPORTED;
    }

}
