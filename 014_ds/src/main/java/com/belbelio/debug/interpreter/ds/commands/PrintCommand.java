/*
 * Evaluates and prints an expression as a subclass of AbstractPrintCommand, filling in the
 * inherited expression, cast, repetition and printType fields during validate. validate first
 * turns each option into a style on the formatter, rejecting any option not in
 * DSOutputStyler.styleOptions. It then takes the expression from the canonical text and checks it
 * for the "@" memory-dump form. printOutput writes a value as "$n = text", and updateHistory
 * returns true.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.DSOutputStyler;
import com.belbelio.debug.output.OutputFormatter;

import java.io.CharArrayWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command to evaluate and print an expression
 */
public class PrintCommand extends AbstractPrintCommand
{
	
	/**
	 * Pattern for MEMORY_DUMP
	 */
	protected static final Pattern						patDump		= Pattern.compile("(.+)\\@(.+)");						//$NON-NLS-1$
	
	/**
	 * Constructor
	 * 
	 * @param pe
	 *            The parsed command
	 * @param handle
	 */
	public PrintCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}
	
	/**
	 * The formatter for the printed values
	 */
	protected IExpressionValueFormatter	formatter	= OutputFormatter.create(OutputFormatter.Kind.DS);
	
	@Override
	public void validate(IConnection context) throws DSException
	{
		// set options
		OutputStylerConfiguration osc = new OutputStylerConfiguration();
		for (Parameter p : getOptions())
		{
			String option = p.getValue();
			// Options are compared in lower case, so flags are case-insensitive, and the lowered
			// form is the one stored in the configuration.
			if (!DSOutputStyler.styleOptions.contains(option.toLowerCase()))
				throw new DSException(Messages.INVALID_FLAG.format(option));
			osc.addOption(option.toLowerCase());
		}
		// The formatter keeps this style for the printOutput calls that follow validation.
		formatter.setStyle(osc);
		
		// set expression or specification
		List<Parameter> params = getParameters();
		if (params.size() == 0)
		{
			expression = ""; //$NON-NLS-1$
		}
		else
		{
			Parameter firstParam = params.get(0);
			String rawText = getCanonicalText();
			// As in PreProcessCommand, the expression is the raw canonical text from the first
			// parameter's offset onward, so the original spacing survives.
			expression = rawText.substring(firstParam.getOffset(), rawText.length());
		}
		// Repetition is reset to 1 on every validate and is changed only by the memory-dump form.
		repetition = 1;
		
		// Evaluates the command to be type MEMORY_DUMP
		Matcher mDump = patDump.matcher(expression);
		if (mDump.matches())
		{
			cast = "int";
			// The first group is greedy, so the split falls at the last "@", and substring(1) then
			// drops its first character. For example, "&buf@4" gives the expression "buf" with
			// cast int and repetition 4.
			expression = mDump.group(1).substring(1);
			try
			{
				// trim allows spaces around the count, as in "x@ 4 ". A count that is not an int,
				// or is too large for one, raises INVALID_INT_PARAMETER.
				repetition = Integer.valueOf(mDump.group(2).trim());
			}
			catch (NumberFormatException e)
			{
				throw new DSException(Messages.INVALID_INT_PARAMETER.format(mDump.group(2)));
			}
			printType = PrintType.MEMORY_DUMP;
			return;
		}
		
		// Evaluates the command to be type EXPRESSION
		printType = PrintType.EXPRESSION;
	}
	
	@Override
	protected void printOutput(ICommandResult result, IExpressionValue value, String expression, ISymbolContext context, int internalPosition)
	  throws DebugException
	{
		CharArrayWriter caw = new CharArrayWriter();
		formatter.write(context.getExecutionContext(), caw, value, expression);
		// internalPosition is placed after "$", so position 3 yields "$3 = " followed by the
		// formatted text.
		result.addInfo(new UnlocalisedMessage("$" + String.valueOf(internalPosition) + " = " + caw.toString()));
	}
	
	@Override
	protected boolean updateHistory()
	{
		return true;
	}
}
