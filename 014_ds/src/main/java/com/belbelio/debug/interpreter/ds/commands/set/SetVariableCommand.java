package com.belbelio.debug.interpreter.ds.commands.set;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.commands.AbstractPrintCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

@SuppressWarnings("deprecation")
public class SetVariableCommand extends AbstractPrintCommand
{
	/** The keyword for the variable command */
	public final static String VARIABLE = "variable"; //$NON-NLS-1$

	/** A shortened name for the variable command */
	public final static String VARIABLE_ABBREV = "var"; //$NON-NLS-1$

	/**
	 * Constructor.
	 *
	 * @param pe the parsed command
	 * @param handle Command handle.
	 */
	public SetVariableCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * The expression given to form the value for the variable
	 *
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractCommand#validate(IConnection)
	 */
	@Override
	public void validate(IConnection context)
	{
		// Parameters are rejoined with single spaces and their quoting kept, so the whole text is
		// evaluated as one expression. A trailing space is left at the end.
		StringBuilder sb = new StringBuilder();
		for(Parameter p : getParameters())
		{
			sb.append(p.getQuotedValue());
			sb.append(" ");
		}

		this.expression = sb.toString();
		this.printType = PrintType.EXPRESSION;
		// A repetition of 1 makes the expression evaluate once.
		this.repetition = 1;
	}

	/**
	 * Just set the variable; don't print
	 */
	@Override
	protected void printOutput(ICommandResult result, IExpressionValue value, String registerName, ISymbolContext context, int internalPosition) throws DebugException
	{}
}
