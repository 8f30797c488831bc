package com.belbelio.debug.core.interfaces.breakpoints;

public enum StopFilterPriorities implements IStopFilterPriority {
    /**
     * The values are 1000 apart, which leaves room to insert new ranks between existing ones.
     */
    EXECUTION_CONTEXT(1000),
    APPLICATION_CONTEXT(2000),
    NON_CONTEXTUAL(3000);

    private final int priority;

    private StopFilterPriorities(int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

}
