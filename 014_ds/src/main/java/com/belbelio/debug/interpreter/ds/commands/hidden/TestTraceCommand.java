/*
 * Runs the hidden "testtrace" command, which single-steps the target one instruction at a time and
 * logs the location after each step. execute registers the command itself as a stop filter and
 * starts one step. Each stop caused by an instruction step then reaches filterStatus, which logs
 * the PC, SP, status register and disassembly, counts the step and queues another step until the
 * requested count is reached. The connection stored by execute and the step counter are shared
 * between these calls, and the filter removes itself when it stops stepping.
 */
package com.belbelio.debug.interpreter.ds.commands.hidden;

import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControl;
import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControlState;
import com.belbelio.debug.core.engine.connection.runcontrol.InstructionAction;
import com.belbelio.debug.core.engine.symbols.CodeObjectSymbolResolver;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.CommandNotFoundException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.HexNumberHelper;

public class TestTraceCommand extends AbstractDSCommand implements IExecutionStatusFilter
{
    private static final Log log = LogFactory.getLog(TestTraceCommand.class);

    /**
     * Set by validate from the optional parameter; null means no step limit.
     */
    private Long numberOfSteps;

    private IConnection connection;

    /**
     * Number of instruction-step stops handled so far; nothing in this class resets it.
     */
    private int count = 0;

    public TestTraceCommand(ParsedCommand pe, ICommandHandle handle) throws CommandNotFoundException
    {
        super(pe, handle);

        // Any command word other than "testtrace" is rejected at construction.
        if (!pe.getCommand().getValue().equals("testtrace"))
        {
            throw new CommandNotFoundException(Messages.COMMAND_NOT_FOUND.format(pe.getCommand()), pe.getCommand().getValue());
        }
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
            throws DSException, DebugException
    {
        // Must be set before displayLocation runs and before the filter can fire, as both read
        // this field.
        this.connection = context;

        // Registered before stepping so the stop caused by the first step is seen by filterStatus.
        context.getRunControl().addStopFilter(this, FilterPriorities.BASE);

        ICommandResult result = getCommandResult();

        displayLocation(context, execContext);
        // Only one step is requested here; further steps are queued from filterStatus.
        context.getRunControl().step(execContext, 1, true);

        return result;
    }

    private String displayLocation(IConnection context, IExecutionContext execContext) throws DebugException, RegisterException
    {
        IRegisterContext registerContext = connection.getRegisterContext(execContext);
        long pc = registerContext.findRegister(ARMRegisterNames.PC).getValueAsLong(execContext);
        long sp = registerContext.findRegister(ARMRegisterNames.SP).getValueAsLong(execContext);

        // Left empty when the target has neither XPSR nor CPSR, so the status part is then
        // omitted.
        String statusReg = "";
        try
        {
            // XPSR is tried first, and CPSR only when XPSR is not found.
            IRegister xpsrReg = registerContext.findRegister(ARMRegisterNames.XPSR);
            long value = xpsrReg.getValueAsLong(execContext);
            statusReg = " : XPSR = " + HexNumberHelper.longToHexString(value, 8);
        }
        catch (RegisterNotFoundException e)
        {
            try
            {
                IRegister cpsrReg = registerContext.findRegister(ARMRegisterNames.CPSR);
                long value = cpsrReg.getValueAsLong(execContext);
                statusReg = " : CPSR = " + HexNumberHelper.longToHexString(value, 8);
            }
            catch (RegisterNotFoundException e1)
            {
                // No status register to report
            }
        }

        IAddressSpace addressSpace = context.getExecutionState().getExecutionAddressSpace(execContext);
        String dissem = context.getDisassembler().disassemble(execContext, new CodeObjectSymbolResolver(context), null, null, 0,
                context.getAddressFactory().createAddress(addressSpace, pc), false, false).getDisassembly();

        // Produces text of the form "PC = ... : SP = ... : XPSR = ... : <disassembly>", with
        // register values in hex.
        return ARMRegisterNames.PC.getName() + " = " + HexNumberHelper.longToHexString(pc, 8) + " : " + ARMRegisterNames.SP.getName() + " = " + HexNumberHelper.longToHexString(sp, 8) + statusReg + " : " + dissem;
    }

    @Override
    public void validate(IConnection context) throws DSException
    {
        if (getOptions().size() > 0)
        {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
        }

        // No parameter leaves numberOfSteps null; a value such as "abc" is rejected as
        // non-numeric.
        if (getParameters().size() == 1)
        {
            String param = getParameters().get(0).getValue();
            try
            {
                numberOfSteps = Long.parseLong(param);
            }
            catch (NumberFormatException e)
            {
                throw new DSException(Messages.PARAMETER_MUST_BE_NUMERIC.format(param));
            }
        }
        else if (getParameters().size() > 1)
        {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
    }

    @Override
    public ExecutionStatusFilterResult filterStatus(IExecutionStatus event) throws RegisterException, DebugException
    {
        // Stops from other causes skip straight to removing the filter, which ends the trace.
        if (event.isStoppedDueToInstructionStep())
        {
            IExecutionContext execContext = event.getExecutionContext();

            log.info(new UnlocalisedMessage(displayLocation(connection, execContext)));

            count++;
            // With a limit of 3, counts 1 and 2 queue further steps and count 3 ends the trace, so
            // three steps are logged; a limit of 0 or less ends after the first step.
            if ((numberOfSteps == null) || (count < numberOfSteps))
            {
                // Assumes the run control is a ConnectionRunControl, whose state holds the queue
                // of instruction actions.
                ConnectionRunControlState state = ((ConnectionRunControl) connection.getRunControl()).state;
                state.pushInstructionAction(execContext, InstructionAction.STEP);
                return new ExecutionStatusFilterResult(event, true);
            }
        }
        connection.getRunControl().removeStopFilter(this);

        return new ExecutionStatusFilterResult(event, false);
    }
}
