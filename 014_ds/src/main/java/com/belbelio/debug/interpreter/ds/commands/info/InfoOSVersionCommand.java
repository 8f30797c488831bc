/*
 * Implements a command that reports the operating system version of the target. validate throws a
 * DSException if any option or parameter is present. execute asks the connection for its OS
 * version and adds one info message: the display version when one is returned, or a fixed
 * unknown-version message when the connection returns null.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Print out the operating system version number, if available.
 */
public class InfoOSVersionCommand extends AbstractDSCommand
{
    public InfoOSVersionCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state)
            throws DebugException
    {
        ICommandResult result = getCommandResult();
        // A null version is a normal outcome here, not an error, and leads to the unknown-version
        // message.
        IOSVersion version = connection.getOSVersion();
        if (version != null)
        {
            result.addInfo(Messages.INFO_OS_VERSION.format(version.getDisplayVersion()));
        }
        else
        {
            // The command still succeeds and returns a result, with just this message in it.
            result.addInfo(Messages.INFO_OS_VERSION_UNKNOWN.format());
        }
        return result;
    }

    @Override
    protected void validate(IConnection context) throws DSException
    {
        // Check options and parameters are empty.
        if (!getOptions().isEmpty())
        {
            // Flags are rejected before parameters, so input with both reports only this error.
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
        }
        if (!getParameters().isEmpty())
        {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
    }
}
