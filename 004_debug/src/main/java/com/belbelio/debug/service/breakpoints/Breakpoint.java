package com.belbelio.debug.service.breakpoints;

/**
 * Represents a single breakpoint at its most basic level. A breakpoint may be
 * represented using high level properties such as a source line. However at
 * runtime it may insert several breakpoints over different memory addresses to
 * physically set breakpoints. A breakpoint may therefore have multiple
 * locations.
 */
public class Breakpoint
{
    /**
     * Stays 0 until setId is called. The setter is package-private, so only this package assigns
     * ids.
     */
    private int id;
    private final HighLevelBreakpointDescription breakpointDescription;
    /**
     * Created with each breakpoint and changed through getProperties(). There is no setter to
     * replace it.
     */
    private final BreakpointProperties properties = new BreakpointProperties();

    Breakpoint(HighLevelBreakpointDescription desc)
    {
        this.breakpointDescription = desc;
    }

    void setId(int id)
    {
        this.id = id;
    }
    
    public int getId()
    {
        return this.id;
    }

    public HighLevelBreakpointDescription getHighLevelBreakpointLocation()
    {
        return breakpointDescription;
    }

    public BreakpointProperties getProperties()
    {
        return properties;
    }
}
