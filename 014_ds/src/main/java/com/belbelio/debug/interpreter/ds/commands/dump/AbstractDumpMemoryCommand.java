/*
 * Implements a command that writes a range of target memory to a file in a chosen image format,
 * either creating the file or appending to it. The path, start address and end address fields are
 * filled only by validate, so execute relies on validate having run first. execute resolves the
 * path through the interpreter state and gets the image control for the connection. It then hands
 * everything, with the format and append flag from the constructor, to the shared dump-or-append
 * helper.
 */
package com.belbelio.debug.interpreter.ds.commands.dump;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.IImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;

import java.io.File;
import java.util.List;

public class AbstractDumpMemoryCommand extends AbstractDSCommand
{
	private String path;
	private String endAddress;
	private String startAddress;
	/**
	 * The BINARY default is always replaced by the constructor's format argument.
	 */
	private IImageFormat imageFormat = ImageFormat.BINARY;
	private boolean append;

	public AbstractDumpMemoryCommand(ParsedCommand pe, ICommandHandle handle, IImageFormat format,
			boolean append)
	{
		super(pe, handle);
		this.append = append;
		this.imageFormat = format;
	}

	/*
	 * @see com.belbelio.debug.interpreter.ds.commands.IDSCommand#execute()
	 */
	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state)
			throws DSException, DebugException
	{
		// The symbol context is taken from the interpreter state for this execution context so the
		// address strings can be resolved as expressions or symbols.
		ISymbolContext context = state.getSymbolContext(execContext);
		// The raw path parameter is turned into a File by the interpreter state.
		File file = state.parsePath(path);

		// get image control
		IImageControl imageControl = InterpreterImageControl.getImageControl(connection);
		// Start and end are passed as the unparsed strings captured by validate.
		return InterpreterImageControl.dumpOrAppendMemory(imageControl, result, context, file, imageFormat,
				startAddress, endAddress, append);
	}

	@Override
	public void validate(IConnection context) throws DSException
	{
		List<Parameter> params = getRawParameters();

		// Zero, one or two parameters are rejected; for example "out.bin 0x1000" lacks the end
		// address.
		if (params.size() <= 2)
		{
			Messages msg = Messages.TOO_FEW_PARAMETERS;
			throw new DSException(msg);
		}
		else if (params.size() == 3)
		{
			this.path = params.get(0).getValue();
			this.startAddress = params.get(1).getValue();
			this.endAddress = params.get(2).getValue();
		}
		else if (params.size() > 3)
		{
			// Four or more parameters raise InvalidParametersException rather than a plain
			// DSException, so callers can tell too many arguments from too few.
			Messages msg = Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS;
			throw new InvalidParametersException(msg);
		}
	}
}
