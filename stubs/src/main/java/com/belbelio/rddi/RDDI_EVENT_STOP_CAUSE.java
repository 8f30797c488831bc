package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDI_EVENT_STOP_CAUSE {
    RDDI_STOP_UNKNOWN,
    RDDI_STOP_TARGSTOP,
    RDDI_STOP_STEP,
    RDDI_STOP_HALTED,
    RDDI_STOP_SYNCH,
    RDDI_STOP_RESET,
    RDDI_STOP_SWBRK,
    RDDI_STOP_HWBRK,
    RDDI_STOP_HWBRK_ANY,
    RDDI_STOP_WP_SYNC,
    RDDI_STOP_WP_SYNC_ANY,
    RDDI_STOP_WP_ASYNC,
    RDDI_STOP_WP_ASYNC_ANY,
    RDDI_STOP_ABORT,
    RDDI_STOP_UNDEF,
    RDDI_STOP_SWI,
    RDDI_STOP_INT,
    RDDI_STOP_SIGNAL,
    RDDI_STOP_PROCEVENT,
    RDDI_STOP_TIMEOUT;

    /**
     * @throws IllegalArgumentException if no constant has that value
     */
    public static RDDI_EVENT_STOP_CAUSE swigToEnum(int value) {
        if (value < 0 || value >= values().length)
            throw new IllegalArgumentException("No RDDI_EVENT_STOP_CAUSE with value " + value);
        return values()[value];
    }
}
