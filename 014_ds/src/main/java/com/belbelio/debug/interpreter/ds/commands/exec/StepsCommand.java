package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Processes the "steps" command for stepping at the high level source code level. This is followed by a single parameter, a positive integer value that
 * indicates the number of high level steps to execute.
 */
public class StepsCommand extends AbstractHighLevelStepCommand {

    public StepsCommand(ParsedCommand pe, ICommandHandle handle) {
        super(pe, handle);
    }

    @Override
    protected String getCommandName() {
        return "steps"; //$NON-NLS-1$
    }

    /**
     * Invokes the "steps" command.
     */
    @Override
    protected void stepAction(ISymbolContext symbolContext, IRunControl runControl, IRunControl.StepOption stepOverCalls, boolean blocking) throws DebugException {
        // Unlike stepi, this steps by source statements and passes stepOverCalls through. No event
        // is sent before the step.
        runControl.stepStatements(symbolContext.getExecutionContext(), getCount(symbolContext), stepOverCalls, blocking);
    }
}
