package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDI_RUNNING_EVENT_DETAILS {
    private long cause;

    public void setCause(int value) {
        cause = value;
    }
}
