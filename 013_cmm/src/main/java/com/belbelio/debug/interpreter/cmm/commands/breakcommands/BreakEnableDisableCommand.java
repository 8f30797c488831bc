/*
 * Enables or disables an existing breakpoint picked by its address. The address parameter is
 * resolved against the interpreter's current execution context. The breakpoint found at that
 * address is then switched on or off according to a flag fixed at construction. Each outcome adds
 * a message to the command result. Debug failures are rethrown as an enable- or disable-specific
 * CMMException that keeps the cause.
 */
package com.belbelio.debug.interpreter.cmm.commands.breakcommands;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;

public abstract class BreakEnableDisableCommand extends AbstractBreakCommand
{
    /**
     * Direction of the command: true enables and false disables. The only constructor always
     * overwrites this initial value.
     */
    private boolean fEnable = true;

    public BreakEnableDisableCommand(boolean enable)
    {
        fEnable = enable;
    }

    @Override
    public ICommandResult executeImpl(IConnection context, CMMInternalState state) throws CMMException
    {
        try
        {
            // May be null, in which case the lookup below uses the zero address of the execution
            // address space.
            String addrString = getAddressParameter();

            // Get the current execution context.
            IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();

            // Get the breakpoint control service.
            IUserBreakpointControl bpControl = getBreakPointControl(context);

            // Get the execution address space.
            IAddressSpace addressSpace = context.getExecutionState().getExecutionAddressSpace(execContext);

            // Get the base address for the unresolved breakpoint.
            IAddress address = context.getAddressFactory().getZeroAddress(addressSpace);

            // If an address expression was specified and a breakpoint control
            // exists - then resolve the address.
            if (addrString != null && context.getBreakpointControl() != null)
            {
                // The address is resolved only when a parameter was given and the connection
                // exposes breakpoint control; otherwise the zero address is kept.
                address = getAddress(addrString, context, execContext);
            }

            // Get breakpoint at the specified address.
            IUserBreakpoint bp = getBreakpointByAddress(bpControl, address);
            // Finding no breakpoint at the address is reported as a CMMException that quotes the
            // raw parameter text.
            if (bp == null)
            {
                throw new CMMException(Messages.NO_BREAK_POINT_AT_ADDRESS.format(getAddressParameter()));
            }

            if (fEnable)
            {
                // Enable the breakpoint.
                bp.enable(context, execContext);
                // The message quotes the unresolved parameter text, which is null when no address
                // was given.
                addMessage(Messages.BREAKPOINT_ENABLED.format(addrString));
            }
            else
            {
                // Disable the breakpoint.
                bp.disable(context, execContext);
                addMessage(Messages.BREAKPOINT_DISABLED.format(addrString));
            }
        }
        catch (DebugException e)
        {
            // Any DebugException from the lookups or the toggle ends up here and is wrapped with a
            // message that matches the command's direction.
            if (fEnable)
            {
                throw new CMMException(Messages.FAILED_BREAK_ENABLE.format(getAddressParameter()), e);
            }
            else
            {
                throw new CMMException(Messages.FAILED_BREAK_DISABLE.format(getAddressParameter()), e);
            }
        }

        return getCommandResult();
    }

}
