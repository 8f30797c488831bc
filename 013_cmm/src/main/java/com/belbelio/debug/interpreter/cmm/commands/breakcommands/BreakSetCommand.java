package com.belbelio.debug.interpreter.cmm.commands.breakcommands;

import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates a software execution breakpoint at a single address, resolves it, and then applies the
 * enabled or disabled state.
 */
public class BreakSetCommand extends AbstractBreakCommand
{

    @Override
    protected void parseParameters(Parameter[] parameters) throws IllegalArgumentException
    {

    }

    @Override
    public ICommandResult executeImpl(IConnection context, CMMInternalState state) throws CMMException
    {
        // Set only in the DebugException handler, so the finally block rolls back only for that
        // failure. Other exceptions leave any created breakpoint in place.
        Exception ex = null;
        IUserBreakpoint bp = null;
        IUserBreakpointControl bpControl = null;
        try
        {
            // Get the current execution context.
            IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();
            // Get the breakpoint control service.
            bpControl = getBreakPointControl(context);
            String addrString = getAddressParameter();
            // Get the execution address space.
            IAddressSpace addressSpace = context.getExecutionState().getExecutionAddressSpace(execContext);
            // Get the base address for the unresolved breakpoint.
            IAddress baseAddress = context.getAddressFactory().getZeroAddress(addressSpace);
            // If an address expression was specified and a symbol context 
            // exists - then get the symbol.
            if (addrString != null && context.getSymbolContext(execContext) != null)
            {
                // With no address parameter or no symbol context, the breakpoint goes at the zero
                // address of the execution address space. This differs from the enable/disable
                // check, which tests breakpoint control instead.
                baseAddress = getAddress(addrString, context, execContext);
            }

            // Create the user breakpoint location
            Set<IAddress> addresses = new HashSet<IAddress>();
            // The location always holds exactly this one address.
            addresses.add(baseAddress);
            // Create the conditions.
            List<PropertyKey<IAddress>> conds = Collections.singletonList(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
            // Create a new user breakpoint.
            bp = bpControl.createUserBreakpoint(execContext, new UserBreakpointLocation(addresses), conds, null);
            // Resolve the breakpoint for this symbol context.
            bpControl.resolveUserBreakpoint(execContext, bp, context.getSymbolContext(execContext));
            // Check if the breakpoint should be disabled.
            if (isDisabled())
            {
                    // Disable the breakpoint.
                bp.disable(context, execContext);
            }
            else
            {
                    // Enable the breakpoint.
                bp.enable(context, execContext);
            }

            // Unlike enable/disable, this reports the resolved address rather than the typed
            // expression.
            addMessage(Messages.BREAKPOINT_SET.format(baseAddress.toString()));
        }
        catch (DebugException e)
        {
            ex = e;
            // ex must be assigned before throwing, or the finally block will not delete the
            // half-configured breakpoint.
            throw new CMMException(Messages.FAILED_BREAK_SET.format(getAddressParameter()), e);
        }
        finally
        {
            // Try to delete the breakpoint if setting it up failed.
            if (ex != null && bpControl != null && bp != null)
            {
                // Rollback runs only when the breakpoint was created. If resolve, enable or
                // disable then failed, it is deleted. A null bp means creation itself failed, so
                // there is nothing to remove.
                try
                {
                    IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();
                    bpControl.deleteUserBreakpoint(bp, execContext);
                }
                catch (DebugException e)
                {
                    // A failed delete is recorded as a warning, so the CMMException from the catch
                    // still propagates.
                    getCommandResult().addWarning(e);
                }
            }
        }

        return getCommandResult();
    }

}
