package com.belbelio.debug.flashprogrammer;

/**
 * The state of the target after flash setup, programming or teardown.
 * <p>
 * The constants are declared from the least to the most severe: the flash
 * programmer only moves its recorded status forward in this order.
 */
public enum TargetStatus {

    /** The target state was preserved. */
    STATE_RETAINED(false),

    /** The target state (registers, memory) was changed. */
    STATE_LOST(false),

    /** The target has been reset. */
    HAS_RESET(false),

    /** The target must be power cycled before it can be used again. */
    POWER_CYCLE_REQUIRED(true);

    private final boolean fatal;

    private TargetStatus(boolean fatal) {
        this.fatal = fatal;
    }

    /**
     * @return true if no further flash operation can be done on the target.
     */
    public boolean isFatal() {
        return fatal;
    }
}
