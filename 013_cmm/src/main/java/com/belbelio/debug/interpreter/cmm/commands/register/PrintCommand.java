/*
 * Implements the CMM print command. Each unquoted parameter is evaluated as an expression, with
 * register and variable references expanded, and then formatted; quoted parameters are copied
 * through verbatim. All pieces are joined with no separator into one info message. Styler options
 * among the parameters are removed first and set the output style.
 */
package com.belbelio.debug.interpreter.cmm.commands.register;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.commands.CMMCommandFactory;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.util.Tuple;

import java.util.List;

/**
 * The print command command.
 * 
 */
public class PrintCommand extends AbstractRegisterCommand
{

	/**
	 * There is one formatter per command instance, and its style is reset from the parameters on
	 * every execution.
	 */
	private IExpressionValueFormatter formatter = OutputFormatter.create(OutputFormatter.Kind.CMM);
	
	public PrintCommand()
	{
	}
	
	@Override
	protected ICommandResult executeImpl(IConnection context,
			CMMInternalState state) throws CMMException, DebugException
	{
		ICommandResult result = getCommandResult();
		
		Parameter[] params = getParameters();
		
		// An empty array is valid and yields an empty message; null is rejected as a caller error.
		if (params == null)
			throw new IllegalArgumentException("Parameters was null, expected zero entry array"); //$NON-NLS-1$
		
		// look for any styler configuration in them
		Tuple<List<Parameter>, OutputStylerConfiguration> t = CMMCommandFactory.extractStylerConfiguration(params);
		this.formatter.setStyle(t.tb);		
		List<Parameter> realParameters = t.ta;
		
		StringBuilder sb = new StringBuilder();
		for (Parameter p : realParameters)
		{
			// target is quoted, so just tack on the output
			if (p.isQuoted()) {
				sb.append(p.getContent());
				continue;
			}
			
			String expr = p.getContent();
			// The current execution context is fetched for each parameter and used both to read
			// the value and to format it.
			IExecutionContext ctxt = state.getInterpreter().getSharedState().getCurrentExecutionContext();
			
			IExpressionValue value = getRegistervalue(context, ctxt, expr);
			sb.append(formatter.format(ctxt, value, expr));
		}

		result.addInfo(new UnlocalisedMessage(sb.toString()));
		
		return result;
	}

}
