package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Steps over call to next statement
 * 
 * <pre>
 * (gdb) |nexts| [n]
 * 
 * Continue to the next statement, stepping over function calls.
 * 
 * An argument n means to advance repeatedly, but do not display the line
 * until the last step.
 * </pre>
 */
public class NextsCommand extends AbstractHighLevelStepCommand
{

	/**
	 * Creates a new instance
	 * @param pe the parsed command info
	 * @param handle the command handle
	 */
	public NextsCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	protected String getCommandName()
	{
		return "nexts";
	}

	@Override
	protected void stepAction(ISymbolContext symbolContext, IRunControl control, IRunControl.StepOption stepOption, boolean wait) throws DebugException
	{
		// Counts statements rather than source lines, so a line holding several statements takes
		// several steps. Function calls are stepped over.
		control.stepOverStatements(symbolContext.getExecutionContext(), getCount(symbolContext), stepOption, wait);
	}

}
