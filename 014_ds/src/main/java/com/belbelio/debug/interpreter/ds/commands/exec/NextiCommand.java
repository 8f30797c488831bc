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
 * Steps over the next instruction
 * 
 * <pre>
 * (gdb) |nexti| [n]
 * 
 * Execute one instruction, stepping over any called function.
 *
 * An argument n means to advance repeatedly by n instructions.
 * </pre>
 */
public class NextiCommand extends AbstractInstructionStepCommand
{
    
    /**
     * Creates a new instance
     * @param pe the parsed command info
     * @param handle the command handle
     */
    public NextiCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }
    

    @Override
    protected void stepAction(ISymbolContext symbolContext, IRunControl control, IRunControl.StepOption stepOption, boolean wait) throws DebugException
    {
        IConnection connection = symbolContext.getConnection();
        IExecutionContext execContext = symbolContext.getExecutionContext();
        // The instruction-operation event goes out before the step starts. It has already been
        // sent even if stepOver then throws.
        connection.getEventSource().sendEvent(new InstructionOperationEvent(connection, execContext));
        // Unlike the line steps, stepOver takes no StepOption, so the stepOption argument has no
        // effect on nexti.
        control.stepOver(execContext, getCount(symbolContext), wait);
    }

    
    @Override
    protected String getCommandName()
    {
        return "nexti";
    }
}
