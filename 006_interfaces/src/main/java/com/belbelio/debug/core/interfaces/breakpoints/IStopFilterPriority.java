package com.belbelio.debug.core.interfaces.breakpoints;

/**
 * A way to prioritise multiple stop filters attached to a breakpoint.
 */
public interface IStopFilterPriority {

    /**
     * Returns this filter's rank. StopFilterPriorities supplies the values 1000, 2000 and 3000.
     */
    public int getPriority();

}
