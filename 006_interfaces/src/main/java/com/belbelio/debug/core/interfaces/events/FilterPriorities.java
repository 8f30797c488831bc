/*
 * Fixed event filter priorities, each returning its own number through getPriority, spaced from
 * BASE at 1000 to MAX at 999999.
 */
package com.belbelio.debug.core.interfaces.events;

public enum FilterPriorities implements IFilterPriority
{
    BASE(1000), 
    FIDDLES(2000),
    BP_COALESCE(3000),
    OS_ABSTRACTION(4000),
    RUN_CONTROL_SUPPORT(5000),
    RUNCONTROL(10000), 
    MAX(999999);
    
    private int priority;
    private FilterPriorities(int priority)
    {
        this.priority = priority;
    }
    
    @Override
    public int getPriority()
    {
        return priority;
    }
}
