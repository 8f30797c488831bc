/*
 * Restores memory from a file. `validate` parses the positional parameters into fields, and
 * `execute` resolves the path through the shell state. `execute` then passes the path and the
 * stored expressions to the shared image-control helper, whose result is returned directly.
 */
package com.belbelio.debug.interpreter.ds.commands.file;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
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

/**
 * RestoreCommand is a command to restore memory from a file. The entire file is
 * restored, or optionally part of the file can be restored.
 */
public class RestoreCommand extends AbstractDSCommand {

	/**
	 * `format` stays null unless the binary format keyword is given. The three expression fields
	 * stay null when their parameters are absent.
	 */
	private ImageFormat format = null;
	private String path;
	private String loadOffsetExpr;
	private String startExpr;
	private String endExpr;

	public RestoreCommand(ParsedCommand pc, ICommandHandle handle) {
		super(pc, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection,
			IExecutionContext execContext, DSInternalState state)
			throws DebugException {
		IImageControl imageControl = connection.getImageControl();
		File file = state.parsePath(path);
		return InterpreterImageControl.restoreMemory(imageControl, getCommandResult(), state.getSymbolContext(execContext),
				file, format, loadOffsetExpr, startExpr, endExpr);
	}

	@Override
	public void validate(IConnection context) throws DSException {
		List<Parameter> params = this.getRawParameters();
		if (params.size() < 1) {
			// No restore filename specified
			throw new InvalidParametersException(Messages.MISSING_PARAMETERS);
		}
		// `param` is the index of the next unconsumed parameter. After parsing, it equals the
		// number of parameters that were accepted.
		int param = 0;
		this.path = params.get(param++).getValue();
		if (params.size() > param) {
			final String sparam = params.get(param).getValue();
			// The format keyword is optional and only recognised right after the path. When it is
			// absent, that slot is read as the load offset.
			if (sparam.equals(ImageFormat.BINARY.getCliName())) {
				this.format = ImageFormat.BINARY;
				param++;
			}
			// The offset, start and end are filled strictly in order, so an end expression cannot
			// be given without a start expression.
			if (params.size() > param) {
				this.loadOffsetExpr = params.get(param++).getValue();
				if (params.size() > param) {
					this.startExpr = params.get(param++).getValue();
					if (params.size() > param) {
						this.endExpr = params.get(param++).getValue();
					}
				}
			}
		}
		// Any parameter left over is rejected. For example, "f a b c" uses four slots and passes,
		// while "f a b c d" without the format keyword leaves "d" unconsumed and fails.
		if (params.size() > param) {
			throw new InvalidParametersException(
					Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
		}
	}

}
