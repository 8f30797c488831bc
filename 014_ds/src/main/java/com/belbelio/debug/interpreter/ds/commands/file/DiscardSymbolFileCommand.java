/*
 * Unloads the symbols of a single image named by path. validate takes the first raw parameter and
 * ignores any further ones. execute resolves it to an absolute path and asks SymbolUnloader to
 * unload the matching symbols under a progress job. It then reports either the discarded image or
 * a not-found error.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.SymbolUnloader;

import java.util.List;

public class DiscardSymbolFileCommand extends AbstractDSCommand
{

    private String path;

    public DiscardSymbolFileCommand(ParsedCommand pe, ICommandHandle commandHandle)
    {
        super(pe, commandHandle);
    }

    @Override
    public void validate(IConnection conn) throws DSException
    {
        List<Parameter> params = this.getRawParameters();
        if (params.size() < 1)
        {
            throw new InvalidParametersException(Messages.TOO_FEW_PARAMETERS);
        }
        this.path = params.get(0).getValue();
    }

    @Override
    public ICommandResult execute(
        IConnection conn, IExecutionContext ec, DSInternalState state
        ) throws DebugException
    {
        // The path is resolved through the interpreter state and made absolute before matching,
        // while the not-found message below quotes the text as typed.
        PathStringContainer imagePath = new PathStringContainer(state.parsePath(path).getAbsolutePath());

        IUpdatableProgressMonitor monitor = new ProgressJob(conn, Messages.UNLOADING_SYMBOLS.format());
        boolean found = SymbolUnloader.unloadSymbols(conn, ec, monitor, imagePath);

        // An image that is not found is recorded as an error in the result rather than thrown, so
        // execute still returns normally.
        if(found)
        {
            result.addInfo(Messages.IMAGE_SYMBOLS_DISCARDED.format(imagePath.getPathString().toString()));
        }
        else
        {
            result.addError(new DebugException(Messages.UNABLE_TO_FIND_IMAGE.format(path)));
        }
        return this.result;
    }

}
