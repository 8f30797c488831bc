package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;
import java.util.Set;

/**
 * This class represents a breakpoint which is usually hidden from the user. It is used to implement breakpoints which
 * are not allowed the expose the user to a internal breakpoint operation.
 *
 */
public class InternalBreakpoint extends AbstractUserBreakpoint
{
    /**
     * Create a User Breakpoint from a sub collection of Breakpoints.
     *
     * @param breakLocation Location of the breakpoint
     * @param instructionSet the instruction set
     * @param conditions Selected Breakpoint Conditions
     * @throws BreakpointException if the breakpoint definition is invalid.
     * @throws DebugException if the breakpoint is told to be disabled just at creation time and failed to do so.
     */
    InternalBreakpoint(IUserBreakpointLocation breakLocation, IInstructionSet instructionSet, List<PropertyKey<IAddress>> conditions)
                            throws BreakpointException, DebugException
    {
        // Both constructors are package-private, so internal breakpoints are only created within
        // this package.
        super(breakLocation, instructionSet, conditions);
    }

    /**
     * Create a User Breakpoint from a list of valid Breakpoints.
     *
     * @param breakLocation Location of the breakpoint
     * @param breakpoints Operating System Breakpoints
     * @throws BreakpointException if the breakpoint definition is invalid.
     * @throws DebugException if the breakpoint is told to be disabled just at creation time and failed to do so.
     */
    InternalBreakpoint(IUserBreakpointLocation breakLocation, Set<IBreakpoint> breakpoints)
                    throws BreakpointException, DebugException
    {
        super(breakLocation, breakpoints);
    }

    @Override
    public void setDataLengthInBits(IConnection connection, IExecutionContext execContext, long lengthInBits)
                    throws DebugException
    {
        // Every user-facing modifier throws: data length, condition, ignore count, VMID, skip and
        // unskip. The breakpoint keeps the configuration it was created with.
        throw new DebugException(Messages.OPERATION_ON_BREAKPOINT_NOT_SUPPORTED);
    }

    @Override
    public void setCondition(IConnection connection, String condition)
                    throws DebugException
    {
        throw new DebugException(Messages.OPERATION_ON_BREAKPOINT_NOT_SUPPORTED);
    }

    @Override
    public void setIgnoreCount(IConnection connection, int ignoreCount)
                    throws DebugException
    {
        throw new DebugException(Messages.OPERATION_ON_BREAKPOINT_NOT_SUPPORTED);
    }

    @Override
    public void setVMID(IConnection connection, IExecutionContext execContext, Integer vmid)
                    throws DebugException
    {
        throw new DebugException(Messages.OPERATION_ON_BREAKPOINT_NOT_SUPPORTED);
    }

    @Override
    public boolean isUserModifiable()
    {
        // Returning false tells callers that the setters of this class reject every change.
        return false;
    }

    @Override
    public boolean isSkipped()
    {
        // This is always false because skip and unskip always throw, so skip mode never applies
        // here.
        return false;
    }

    @Override
    public void skip(IConnection connection, IExecutionContext execContext)
                    throws DebugException
    {
        throw new DebugException(Messages.OPERATION_ON_BREAKPOINT_NOT_SUPPORTED);
    }

    @Override
    public void unskip(IConnection connection, IExecutionContext execContext)
                    throws DebugException
    {
        throw new DebugException(Messages.OPERATION_ON_BREAKPOINT_NOT_SUPPORTED);
    }
}
