/*
 * Runs the target backwards as a variant of ContinueCommand: it passes its own logger and failure
 * message to the parent constructor and overrides performAction so the action becomes a reverse
 * run.
 */
package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.LogFactory;

public class ReverseContinueCommand extends ContinueCommand
{

    /**
     * @param pe the parsed command info
     * @param handle the command handle
     */
    public ReverseContinueCommand(ParsedCommand pe, ICommandHandle handle)
    {
        // The logger is keyed to this class, so log output is attributed to reverse-continue
        // rather than to continue.
        super(pe, handle, LogFactory.getLog(ReverseContinueCommand.class), Messages.REVERSE_CONTINUING_FAILED);
    }

    @Override
    protected void performAction(IConnection context, IExecutionContext execContext) throws DebugException
    {
        context.getRunControl().reverseRun(execContext, false);
    }

}
