/*
 * Handles the next command as a high-level step whose stepAction asks the run control to step over
 * source lines of the current execution context.
 */
package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Allows stepping to next line.
 * 
 */
public class NextCommand extends AbstractHighLevelStepCommand
{
    private static final String COMMAND_NAME = "next";

    /**
     * Default constructor
     * 
     * @param pe the parsed command
     * @param handle the command handle
     */
    public NextCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }
    
	@Override
	protected String getCommandName()
	{
		return COMMAND_NAME;
	}

	@Override
	protected void stepAction(ISymbolContext symbolContext, IRunControl control, IRunControl.StepOption stepOption, boolean wait)
			throws DebugException
	{
		// The repeat count comes from getCount with the symbol context, so next with an argument
		// steps that many lines in one run-control call; the step option and wait flag pass
		// through unchanged.
		control.stepOverLines(symbolContext.getExecutionContext(), getCount(symbolContext), stepOption, wait);
	}
}
