package com.belbelio.debug.core.interfaces.breakpoints;

/**
 * A stop filter based on a condition.
 */
public interface IConditionalBreakpointStopFilter extends IBreakpointStopFilter {

    /**
     * @return a string representing this condition
     */
    public String getCondition();

}
