package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command to pause the debugger
 */
public class PauseCommand extends AbstractDSCommand
{
	
	/**
	 * expression to evaluate.
	 */
	private String								expression	= "0";
	
	/**
	 * The expression evaluator to use to parse this expression
	 */
	private final IExpressionEvaluator			evaluator;
	
	/**
	 * Holds the expected pattern time
	 */
	private static final Pattern	TIME_PATTERN		= Pattern.compile("((.+)(\\s*)(ms))|((.+)(\\s*)(s))");	//$NON-NLS-1$
	
	/**
	 * for seconds
	 */
	private static final String		patternSeconds		= "s";													//$NON-NLS-1$
	
	/**
	 * Constant to represent milliseconds pattern
	 */
	private static final String		patternMSeconds		= "ms";												//$NON-NLS-1$
	
	/**
	 * Time scale (1 millisecond is the default)
	 */
	private int						scale				= 1;
	
	/**
	 * Constructor
	 * 
	 * @param pe
	 *            The ParsedCommand that was parsed on the command line
	 * @param handle
	 * @throws DebugException
	 *             If the C expression evaluator could not be created.
	 */
	public PauseCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException
	{
		super(pe, handle);
		// Pause amounts are always parsed as C expressions, whatever the current source language.
		this.evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
	}
	
	/**
	 * Fetch the time value in millisecond
	 *
	 * @param state
	 *            The internal state of the debugger
	 * @param execContext
	 *            The current execution context of the debugger
	 * @return Time value in millisecond
	 * @throws DebugException
	 *             If the expression could not be evaluated
	 */
	protected long getTimeInMillis(DSInternalState state, IExecutionContext execContext) throws DebugException
	{
		// Floats are rounded up after scaling and integers are multiplied. For example, "1.2345 s"
		// gives ceil(1234.5) = 1235 ms and "2 s" gives 2000 ms.
		IExpressionValue value = evaluator.evaluate(expression, state.getSymbolContext(execContext));
		return value.getTypeSymbol().getProperties()
		  .getEncoding() == Encoding.FLOAT ? (long) Math.ceil(value.readTypedAsDouble(execContext) * scale) : value.readTypedAsLong(execContext) * scale;
	}
	
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
	  throws DSException, DebugException
	{
		long pauseInMilliSeconds = getTimeInMillis(state, execContext);
		// Negative results are rejected. Zero is allowed and skips the sleep loop.
		if (pauseInMilliSeconds < 0)
		{
			throw new DSException(Messages.INVALID_PAUSE.format(pauseInMilliSeconds));
		}
		
		// ensure the full requested time elapses
		long endTime = System.currentTimeMillis() + pauseInMilliSeconds;
		
		try
		{
			// The loop recomputes the remaining time from the wall-clock end time after every
			// sleep, so an early wake-up sleeps again for the rest.
			long sleepTime = pauseInMilliSeconds;
			
			while (sleepTime > 0)
			{
				// sleep for the time that is left to go
				Thread.sleep(sleepTime);
				
				// and check how long we have actually waited
				sleepTime = endTime - System.currentTimeMillis();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		
		return getCommandResult();
	}
	
	@Override
	public void validate(IConnection context) throws DSException
	{
		// At least one parameter is needed: the amount to pause.
		if (getParameters().size() < 1)
			throw new DSException(Messages.MISSING_PAUSE.format(getCommandText()));
		
		// check for a matching a time unit
		Matcher m = TIME_PATTERN.matcher(getParamsAsString());
		// Return C expression without using time units.
		if (!m.matches())
		{
			// Without a unit, the parameters are joined with single spaces into one expression and
			// the current scale applies. The initial scale of 1 means milliseconds.
			expression = null;
			
			for (Parameter param : getParameters())
			{
				expression = (expression == null) ? param.getValue() : expression + " " + param.getValue();
			}
			
			return;
		}
		
		// Determine the time unit; milliseconds by default.
		String unit = m.group(0);
		// Because matches() succeeded, group(0) is the whole parameter string.
		String timeUnitPattern = "";
		scale = 1;
		// "ms" must be tested before "s" because "ms" also ends in "s". For example, "200ms" gives
		// the expression "200" with scale 1, and "1.5 s" gives "1.5 " with scale 1000.
		if (unit.endsWith(patternMSeconds))
		{
			timeUnitPattern = patternMSeconds;
		}
		else if (unit.endsWith(patternSeconds))
		{
			timeUnitPattern = patternSeconds;
			scale = 1000;
		}
		
		// crop the expression so that it does not contain the time unit.
		expression = m.group(0).substring(0, m.group(0).lastIndexOf(timeUnitPattern));
	}
}
