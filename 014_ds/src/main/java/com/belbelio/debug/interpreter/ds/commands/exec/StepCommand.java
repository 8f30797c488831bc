package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IMessage;

/**
 * <h3>step</h3>
 * <h3>s</h3>
 * <p>
 * gdb: Continue running your program until control reaches a different source line, then stop it and return control to gdb. 
 * This command is abbreviated s.
 * <p>
 * Warning: If you use the step command while control is within a function that was compiled without debugging information, 
 * execution proceeds until control reaches a function that does have debugging information. Likewise, it will not step into a function
 *  which is compiled without debugging information. To step through functions without debugging information, use the stepi command.
 * <p>
 * The step command only stops at the first instruction of a source line.
 * 
 */
public class StepCommand extends AbstractHighLevelStepCommand
{
    /**
     * Package-visible, so other commands in this package can refer to the step command text.
     */
    static final String COMMAND_NAME = "step";

    /**
     * Default constructor
     * 
     * @param pe the parsed command
     * @param handle the command handle
     */
    public StepCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

	@Override
	protected void stepAction(ISymbolContext symbolContext, IRunControl control, IRunControl.StepOption stepOption, boolean wait)
			throws DebugException
	{
		// Steps by source line into called functions, unlike next, which uses stepOverLines. The
		// count comes from getCount.
		control.stepLines(symbolContext.getExecutionContext(), getCount(symbolContext), stepOption, wait);
	}

	@Override
	protected String getCommandName()
	{
		return COMMAND_NAME;
	}

	/**
	 * Gets the summary description of the command
	 * 
	 * @return the summary of this command
	 */
	public static IMessage getSummary()
	{
		// Static, so the summary is available without creating a command.
		return Messages.CMD_SUMMARY_STEP;
	}
}
