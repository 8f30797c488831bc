package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.io.CharArrayWriter;

/*
 * The most basic command in DS is to evaluate an expression and to return a value. This non-command takes an expression and prints the value
 * without requiring the keyword "assign" or "print" etc. and without putting the result in the history.
 */
public class OutputCommand extends PrintCommand
{
	
	/**
	 * Constructor
	 * 
	 * @param pe
	 *            The parsed command
	 * @param handle
	 * @throws DebugException
	 */
	public OutputCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException
	{
		super(pe, handle);
	}
	
	/**
	 * A bare expression with no text gives an error in the result instead of throwing, and nothing
	 * is evaluated.
	 */
	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state)
	  throws DSException
	{
		// Check to see if the user has actually input any text
		if (expression.equals(""))
		{
			ICommandResult result = getCommandResult();
			result.addError(new com.belbelio.debug.interpreter.ds.DSException(Messages.ARGUMENT_REQUIRED.format()));
			return result;
		}
		else
		{
			return super.execute(connection, execContext, state);
		}
	}
	
	/**
	 * Unlike print, evaluating a bare expression never adds a $n entry to the history.
	 */
	@Override
	protected boolean updateHistory()
	{
		return false;
	}
	
	/**
	 * The same formatting as PrintCommand, but without the "$n = " prefix. For example, the output
	 * is "5" rather than "$3 = 5".
	 */
	@Override
	protected void printOutput(ICommandResult result, IExpressionValue value, String name, ISymbolContext context, int internalPosition)
	  throws DebugException
	{
		CharArrayWriter caw = new CharArrayWriter();
		formatter.write(context.getExecutionContext(), caw, value, expression);
		result.addInfo(new UnlocalisedMessage(caw.toString()));
	}
}
