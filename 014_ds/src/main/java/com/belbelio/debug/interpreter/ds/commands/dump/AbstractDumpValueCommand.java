/*
 * Evaluates a C expression in the current execution context and writes the value's bytes to a file
 * as an image based at the address space's zero address. validate must run first, since it is the
 * only place that sets the path and expression from exactly two raw parameters. execute checks the
 * file against the append flag before touching the target. It then reads the value's bytes, puts
 * them into the target's byte order, and uploads them through the connection's image control.
 */
package com.belbelio.debug.interpreter.ds.commands.dump;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.image.IImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.ByteManipulator;

import java.io.File;
import java.util.List;

public class AbstractDumpValueCommand extends AbstractDSCommand
{
	private final boolean append;
	private String path;
	private String expression;
	/**
	 * The BINARY default is always replaced by the constructor's format argument.
	 */
	private IImageFormat imageFormat = ImageFormat.BINARY;

	public AbstractDumpValueCommand(ParsedCommand pe, ICommandHandle handle, IImageFormat format,
			boolean append)
	{
		super(pe, handle);
		this.append = append;
		this.imageFormat = format;
	}

	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
			throws DSException, DebugException
	{
		// Expressions are always parsed with the "C" language evaluator, resolved against the
		// symbol context of this execution context.
		IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
		IExpressionValue value = evaluator.evaluate(expression, context.getSymbolContext(execContext));

		File file = state.parsePath(this.path);
		// In append mode the file must already exist; otherwise it must not exist, so an existing
		// file is never overwritten. Both checks fail before any target memory is read.
		if (this.append)
		{
			if (!file.exists())
			{
				throw new DSException(Messages.APPEND_FILE_NOT_EXIST.format(file.getAbsolutePath()));
			}
		}
		else
		{
			if (file.exists())
			{
				throw new DSException(Messages.FILE_ALREADY_EXIST.format(file.getAbsolutePath()));
			}
		}
		IAddressSpace addressSpace = context.getExecutionState().getExecutionAddressSpace(execContext);
		// The zero address of the execution address space serves both for the byte-order query and
		// as the base address recorded in the image.
		IAddress zeroAddress = context.getAddressFactory().getZeroAddress(addressSpace);
		// The value is read big-endian; the image holds it as the target's memory would.
		byte[] data = value.readTyped(execContext);
		// On a little-endian target the whole buffer is reversed; a 4-byte value read as 11 22 33
		// 44 is written as 44 33 22 11.
		if (!context.getMemoryContext().getMemoryByteOrder(execContext, zeroAddress).isBigEndianData())
		{
			ByteManipulator.reverseEndian(data.length, data);
		}
		// The append flag is passed through so the image control either adds to or creates the
		// file checked above.
		context.getImageControl().uploadImage(execContext, file, zeroAddress, data, imageFormat, this.append);
		return getCommandResult();
	}

	@Override
	public void validate(IConnection context) throws DSException
	{
		List<Parameter> params = getRawParameters();

		// Zero or one parameter is rejected, since both a path and an expression are required.
		if (params.size() <= 1)
		{
			Messages msg = Messages.TOO_FEW_PARAMETERS;
			throw new DSException(msg);
		}
		else if (params.size() == 2)
		{
			this.path = params.get(0).getValue();
			this.expression = params.get(1).getValue();
		}
		else if (params.size() > 2)
		{
			// Three or more parameters raise InvalidParametersException rather than a plain
			// DSException.
			Messages msg = Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS;
			throw new InvalidParametersException(msg);
		}
	}
}
