/*
 * Turns each command parameter into a memory region id and applies one region action to every id.
 * validate stores the parameters as expression strings. execute then evaluates each string to a
 * positive integer, confirms that every id is a known region of the connection's memory manager,
 * and only then calls memAction for each id in parameter order. Subclasses supply memAction, and
 * the shared command result collects the messages they add.
 */
package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractNumberMemoryCommand extends AbstractDSCommand
{
	/**
	 * Holds the expression text of each parameter and is filled by validate; it stays null until
	 * validate runs, so execute must come after it.
	 */
	private List<String> regionExprs;

	public AbstractNumberMemoryCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * 
	 * @param connection 
	 * @param execContext 
	 * @param region the memory region Id to operate on
	 * 
	 * @throws PropertyException
	 * @throws DebugException 
	 */
	abstract void memAction(IConnection connection, IExecutionContext execContext, int region) throws PropertyException, DebugException;

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DSException,
			DebugException
	{
		List<Integer> regions = new ArrayList<Integer>(regionExprs.size());
		
		/* evaluate and check the region expressions, and put into list */
		for (String expr : regionExprs)
		{
			ExpressionEvaluator eval = new ExpressionEvaluator();
			ISymbolContext context = connection.getSymbolContext(execContext);
			int region = -1;
			try
			{
				IExpressionValue val = eval.evaluate(expr, context);
				// The long result is cast to int, so an expression such as 1+2 gives region 3,
				// while values outside int range keep only their low 32 bits.
				region = (int)val.readTypedAsLong(execContext);
			}
			catch (DebugException de)
			{
				throw new DSException(Messages.INVALID_ARGUMENT.format(expr, getCommandText()), de);
			}

			// Zero and negative results are rejected as invalid arguments, so region ids start at
			// 1.
			if (region <= 0)
			{
				throw new DSException(Messages.INVALID_ARGUMENT.format(expr, getCommandText()));
			}

			regions.add(region);
		}
		
		/* check all the memory region Ids exist before we try and action any of them */
		for (Integer region : regions)
		{
			// Every id is checked before any action, so one unknown id, say 9 in the list 2, 9,
			// aborts the command before region 2 is touched.
			if (!connection.getMemoryContext().getMemoryManager().regionExists(region))
				throw new DSException(Messages.MEMORY_REGION_UNKNOWN.format(region));
		}
		
		// Duplicates are not removed, so a repeated id is passed to memAction once for each time
		// it appears.
		for (Integer regionId : regions)
		{
			memAction(connection, execContext, regionId);
		}
		
		return getCommandResult();	
	}

	

	@Override
	public void validate(IConnection context) throws DSException
	{
		List<Parameter> params = getParameters();
		
		if (params.isEmpty())
			throw new DSException(Messages.TOO_FEW_PARAMETERS);

		this.regionExprs = new ArrayList<String>();
		for (Parameter param : params)
		{
			regionExprs.add(param.getQuotedValue());
		}
	}

}
