/*
 * Changes the interpreter's current working directory to a single argument given either as a
 * parameter or as an option. validate picks that argument. execute resolves it through the
 * interpreter state and requires an existing directory with execute (search) permission. It then
 * stores the directory and reports the new working directory.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.io.File;
import java.util.List;

public class CDCommand extends AbstractDSCommand
{
    private String directory;

    public CDCommand(ParsedCommand pe, ICommandHandle commandHandle)
    {
        super(pe, commandHandle);
    }

    @Override
    public ICommandResult execute(
        IConnection conn, IExecutionContext ec, DSInternalState state
        ) throws DSException, DebugException
    {
        File newDir = null;

        newDir = state.parsePath(this.directory);

        // A missing path and a regular file both end here with the same no-such-file message,
        // which quotes the text as typed rather than the resolved path.
        if (!newDir.isDirectory())
        {
            throw new DSException(Messages.NO_SUCH_FILE_OR_DIR.format(this.directory));
        }

        // canExecute on a directory tests search permission; a directory without it is rejected
        // with the same message as a missing one.
        if (newDir.isDirectory() && newDir.canExecute())
        {
            state.setCurrentWorkingDirectory(newDir);
            this.getCommandResult().addInfo(Messages.WORKING_DIRECTORY.format(state.getCurrentWorkingDirectory()));
        }
        else
        {
            throw new DSException(Messages.NO_SUCH_FILE_OR_DIR.format(this.directory));
        }

        return this.getCommandResult();
    }

    @Override
    public void validate(IConnection conn) throws DSException
    {
        List<Parameter> params = this.getParameters();
        List<Parameter> opts = this.getOptions();

        if (params.size() == 0 && opts.size() == 0)
        {
            // neither parameters nor options given
            throw new DSException(Messages.TOO_FEW_PARAMETERS);
        }

        // A single parameter takes priority: one parameter plus any number of options uses the
        // parameter, and a single option is used only when there are no parameters. Every other
        // count is rejected as multiple parameters.
        if (params.size() == 1)
        {
            this.directory = params.get(0).getValue();
        }
        else if (opts.size() == 1)
        {
            this.directory = opts.get(0).getValue();
        }
        else
        {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
    }
}
