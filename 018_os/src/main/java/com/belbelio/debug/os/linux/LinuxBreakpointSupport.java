/*
 * Breakpoint support for the Linux OS layer: its only effect is to add one condition to a
 * breakpoint. Setting and clearing need no target-side work here, and no extra command-line
 * options are offered.
 */
package com.belbelio.debug.os.linux;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.BreakpointCondition;

import java.util.Collections;
import java.util.List;

public class LinuxBreakpointSupport implements IBreakpointSupport
{

    @Override
    public void addCapabilities(final IExecutionContext execContext, final IBreakpoint breakpoint) throws DebugException
    {
        // The execContext argument is not consulted; every breakpoint gets the same EXEC_CONTEXTS
        // condition with a null value.
        breakpoint.addCondition(new BreakpointCondition<>(BreakpointConditions.EXEC_CONTEXTS, null));
    }

    /**
     * Arming and removal are left entirely to the generic breakpoint machinery.
     */
    @Override
    public void set(final IBreakpoint breakPoint, final IExecutionContext execContext) throws DebugException
    {
        // Nothing to do
    }

    @Override
    public void clear(final IBreakpoint breakPoint) throws DebugException
    {
        // Nothing to do
    }

    @Override
    public List<IBreakpointOption<?>> listCommandLineOptions()
    {
        // An immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

}
