package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Reverse steps an instruction
 * 
 * <pre>
 * (gdb) |reverse-stepi| [n]
 * 
 * Reversely advance program execution by one instruction. 
 * With an argument n, advance reversely by n instructions. 
 * </pre>
 * 
 */
public class ReverseStepICommand extends AbstractInstructionStepCommand
{

	/**
	 * Creates a new instance
	 * @param pe the parsed command info
	 * @param handle the command handle
	 */
	public ReverseStepICommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * Returns the text for the command. This should only contain the command itself, not any parameters. 
	 * @return the command text, e.g. "step".
	 */
	@Override
	protected String getCommandName()
	{
		return "reverse-stepi";
	}

	/**
	 * Performs the action on this reverse step specialization
	 * @param symbolContext the current symbol context or null (if low level only)
	 * @param control the run control
	 * @param stepOption the step option
	 * @param shouldWait true if we should wait.
	 * 
	 * @throws DebugException
	 */
	@Override
	protected void stepAction(ISymbolContext symbolContext, IRunControl control, IRunControl.StepOption stepOption, boolean shouldWait) throws DebugException
	{
		// Reverses by a count of instructions. The stepOption argument is not passed on, so it has
		// no effect here.
		control.reverseStep(symbolContext.getExecutionContext(), getCount(symbolContext), shouldWait);
	}
}
