package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.InstructionOperationEvent;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Processes the "stepi" command for stepping at the machine code level. This is followed by a single parameter, a positive integer value that indicates
 * the number of machine code steps to execute.
 */
public class StepiCommand extends AbstractInstructionStepCommand {

    public StepiCommand(ParsedCommand pe, ICommandHandle handle) {
        super(pe, handle);
    }

    @Override
    protected String getCommandName() {
        return "stepi"; //$NON-NLS-1$
    }

    /**
     * Invokes the "stepi" command.
     */
    @Override
    protected void stepAction(ISymbolContext symbolContext, IRunControl runControl, IRunControl.StepOption stepOverCalls, boolean blocking) throws DebugException {

        IConnection connection = symbolContext.getConnection();
        IExecutionContext execContext = symbolContext.getExecutionContext();
        // Listeners on the connection's event source are told about the instruction-level
        // operation before the step is requested. With a blocking step, moving this after the step
        // call would delay the event until the step has returned.
        connection.getEventSource().sendEvent(new InstructionOperationEvent(connection, execContext));
        // stepOverCalls is not passed on. An instruction step always counts single instructions,
        // and the count comes from getCount.
        runControl.step(symbolContext.getExecutionContext(), getCount(symbolContext), blocking);
    }

}
