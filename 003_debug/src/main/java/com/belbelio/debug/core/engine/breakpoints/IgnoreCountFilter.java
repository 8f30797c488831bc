package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Filter to support ignore counts for breakpoints.
 *
 */
public class IgnoreCountFilter implements IBreakpointStopFilter
{
    /**
     * This keeps the original value for reporting, while currentIgnoreCount counts down.
     */
    private final int setIgnoreCount;
    private int currentIgnoreCount;

    /**
     * Returns the current ignore count.
     * @return current ignore count
     */
    public int getIgnoreCount()
    {
        return currentIgnoreCount;
    }

    /**
     * Constructor for the ignore count stop filter.
     * @param ignoreCount the value of the ignore count to set
     */
    public IgnoreCountFilter(int ignoreCount)
    {
        setIgnoreCount = ignoreCount;
        currentIgnoreCount = ignoreCount;
    }

    @Override
    public boolean shouldStop(IConnection connection, IExecutionContext execContext, IBreakpoint bp)
                    throws DebugException
    {
        // Zero or below means no hits are left to ignore. With a count of 2, the first two hits
        // resume and the third stops. The count then stays at zero.
        if (currentIgnoreCount <= 0)
        {
            return true;
        }
        else
        {
            currentIgnoreCount--;
            return false;
        }
    }

    @Override
    public boolean hasSideEffects()
    {
        return false;
    }

    @Override
    public boolean isTransient()
    {
        // a temporary stop filter
        return true;
    }

    /**
     * Returns the value the ignore count was initially set with.
     * @return the value that the ignore count was initially set to.
     */
    public int getSetIgnoreCount()
    {
        return setIgnoreCount;
    }
}
