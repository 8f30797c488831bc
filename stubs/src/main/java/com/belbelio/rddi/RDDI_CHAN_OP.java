package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDI_CHAN_OP {
    RDDI_CHAN_START,
    RDDI_CHAN_STOP;

    /**
     * @return the value that stands for this constant in RDDI calls and events
     */
    public int swigValue() {
        return ordinal();
    }
}
