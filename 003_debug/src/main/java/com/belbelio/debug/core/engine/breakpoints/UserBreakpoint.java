package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.List;

/**
 * Class to implement a breakpoint exposed to the user. There is a one to one mapping between
 * UserBreakpoint and Breakpoint.
 *
 */
class UserBreakpoint extends AbstractUserBreakpoint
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
    UserBreakpoint(IUserBreakpointLocation breakLocation, IInstructionSet instructionSet, List<PropertyKey<IAddress>> conditions)
                    throws BreakpointException, DebugException
    {
        // This is package-private. The conditions list chooses which address conditions the
        // breakpoint uses.
        super(breakLocation, instructionSet, conditions);
    }

    @Override
    public boolean isUserModifiable()
    {
        // Unlike InternalBreakpoint, this breakpoint accepts condition, ignore-count and skip
        // changes from the user.
        return true;
    }
}
