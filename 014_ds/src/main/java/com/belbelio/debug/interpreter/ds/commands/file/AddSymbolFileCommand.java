/*
 * Adds the symbols of one more image to those already loaded, without resetting interpreter state.
 * execute delegates to executeOrUnload, whose tryExecute builds section relocations and the load
 * offset from the fields validate filled in. It then resolves the file and passes everything to a
 * SymbolAppender together with a progress job named after the file. The appender's messages are
 * copied into the command result.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.SymbolAppender;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.util.List;

public class AddSymbolFileCommand extends AbstractFileCommand
{
    public AddSymbolFileCommand(ParsedCommand pe, ICommandHandle commandHandle)
    {
        super(pe, commandHandle);
    }

    @Override
    public ICommandResult execute(
        IConnection connection, IExecutionContext ec, DSInternalState state
        ) throws DSException
    {
        // Execute logic defined in abstract file handler
        this.executeOrUnload(connection, ec, state);
        // Failures are recorded in the result by executeOrUnload rather than thrown, so the same
        // result object is returned on success and on failure.
        return this.getCommandResult();
    }

    /**
     * @see executeOrUnload
     */
    @Override
    protected void tryExecute(IConnection connection, IExecutionContext ec, DSInternalState state) throws DebugException
    {
        SymbolAppender appender = new SymbolAppender(connection, ec);
        ISymbolContext context = state.getSymbolContext(ec);

        // Section addresses and the offset are parsed before parseFileFromState. If they fail with
        // a debug error other than an address format error, file is still null, and
        // executeOrUnload takes its unload-all branch.
        List<IImageSectionRelocInformation> sectionInformation = getSectionInformation(this.sectionInformation, context);

        IAddress loadOffset = null;
        if (this.loadOffsetExpr != null)
        {
            loadOffset = this.parseAddressOffset(context, this.loadOffsetExpr);
        }

        this.parseFileFromState(state, path);

        IUpdatableProgressMonitor monitor = new ProgressJob(connection, Messages.LOADING_SYMBOLS.format(this.file.getName()));

        this.getCommandResult().addMessages(
            appender.appendSymbols(this.file, loadOffset, sectionInformation, this.doDemandLoad, monitor));
    }

    @Override
    public void validate(IConnection conn) throws DSException
    {

        List<Parameter> params = this.getRawParameters();
        // Checked before super.validate because the base method reads the first parameter
        // unconditionally.
        if (params.size() < 1)
        {
            throw new InvalidParametersException(Messages.TOO_FEW_PARAMETERS);
        }

        super.validate(conn);
    }

	@Override
	protected IFormattedMessage getLoadFailedMessage(File file)
	{
		return Messages.FAILED_SYMBOL_LOAD.format(file.getName());
	}

}
