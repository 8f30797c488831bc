package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDI_EVENT_TYPE {
    RDDI_PROC_STATE_UNKNOWN,
    RDDI_PROC_STATE_STOPPED,
    RDDI_PROC_STATE_RUNNING,
    RDDI_STOP_FAILED,
    RDDI_PROC_RESET,
    RDDI_HELD_IN_RESET,
    RDDI_POWERED_DOWN,
    RDDI_SESSION_PAUSE,
    RDDI_PROCESS_TERMINATED,
    RDDI_RESOLVE_SYMBOLS,
    RDDI_ASYNC_MESSAGE,
    RDDI_ASYNC_COMMS;

    /**
     * @return the value that stands for this constant in RDDI calls and events
     */
    public int swigValue() {
        return ordinal();
    }
}
