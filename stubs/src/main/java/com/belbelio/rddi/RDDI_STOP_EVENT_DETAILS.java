package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public class RDDI_STOP_EVENT_DETAILS {
    private long cause;
    private long detail;
    private long thread;

    /**
     * @return the swigValue of an RDDI_EVENT_STOP_CAUSE
     */
    public long getCause() {
        return cause;
    }

    public void setCause(int value) {
        cause = value;
    }

    public long getDetail() {
        return detail;
    }

    public void setDetail(long value) {
        detail = value;
    }

    /**
     * @return the thread that stopped
     */
    public long getThread() {
        return thread;
    }
}
