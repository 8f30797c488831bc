/*
 * Implements a command that shows the target operating system's log. validate throws a DSException
 * if any option or parameter was given. execute reads the log buffer contents for the given
 * execution context through the connection's OS log control and adds them to the command result as
 * a single unlocalised info message.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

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
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

public class InfoOSLogCommand extends AbstractDSCommand
{

    public InfoOSLogCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state)
            throws DebugException {
        ICommandResult result = getCommandResult();
        // The buffer text is passed on verbatim as an unlocalised message, so nothing in it is
        // translated or formatted here.
        result.addInfo(new UnlocalisedMessage(connection.getOSLogControl().getBufferContents(execContext)));
        return result;
    }

    @Override
    protected void validate(IConnection context) throws DSException
    {
        // Options are checked before parameters, so a command that has both reports the flags
        // error.
        if (!getOptions().isEmpty())
        {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
        }
        if (!getParameters().isEmpty())
        {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
    }

}
