package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IScriptStack;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSIntParser;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.Script;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A user-defined command. Each stored body line runs in turn, with $argN, $argc and $argv replaced
 * from this command's own parameters.
 */
public class DefinedCommand extends AbstractDSCommand
{
	private List<String> subCommands;

	public DefinedCommand(ParsedCommand pe, ICommandHandle handle, List<String> subCommands)
	{
		super(pe, handle);
		this.subCommands = subCommands;
	}

	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		DSInterpreter interpreter = state.getInterpreter();
		Script script = new Script(subCommands, true);
		IScriptStack scriptStack = interpreter.getSharedState().getScriptStack();

		try
		{
			// The script, and a scope state of its own, stay pushed while the body runs. The
			// finally block pops them on every path, including an early error return or an
			// exception, so a block left open by a failing line does not swallow later commands.
			scriptStack.push(script);
			state.pushScopeState();

			for (String s : subCommands)
			{
				ICommandResult result = interpreter.executeLine(substArgs(s), execContext, false);

				// Stops at the first failing body line and returns that line's result, so later
				// lines never run.
				if (result.hasErrors())
				{
					return result;
				}
			}

			return getCommandResult();
		}
		finally
		{
			state.popScopeState();
			scriptStack.pop();
		}
	}

	private String substArgs(String line) throws DSException
	{
		List<Parameter> params = getParameters();
		// Group 1 is $arg followed by digits, group 2 is $argc and group 3 is $argv. $argc and
		// $argv never match group 1, because it needs a digit.
		Pattern p = Pattern.compile("(?:(\\$arg[0-9]+)|(\\$argc)|(\\$argv))");
		Matcher m = p.matcher(line);
		StringBuffer result = new StringBuffer();

		while (m.find())
		{
			String replacement;
			String numberedArg = m.group(1);

			if (numberedArg != null)
			{
				// substring(4) drops "$arg", so "$arg12" gives 12. Numbering is zero-based: $arg0
				// is the first parameter.
				int argNum = DSIntParser.parseInt(numberedArg.substring(4));

				// With two parameters, $arg0 and $arg1 are valid and $arg2 throws.
				if (argNum >= params.size())
				{
					throw new DSException(Messages.ARGUMENT_XNOT_SPECIFIED.format(argNum));
				}

				// Need to escape $, so it isn't thought as a replacement token
				replacement = Matcher.quoteReplacement(params.get(argNum).getValue());
			}
			else if (m.group(2) != null)
			{
				// The count holds only digits, so it needs no escaping.
				replacement = Integer.toString(getParameters().size());
			}
			else
			{
				replacement = Matcher.quoteReplacement(getParamsAsString());
			}

			m.appendReplacement(result, replacement);
		}

		// Copies the text after the last match. A line with no tokens comes back unchanged.
		m.appendTail(result);

		return result.toString();
	}

	public void validate(IConnection context) throws DSException
	{
		// Validation is deferred until the sub commands are executed
	}
}
