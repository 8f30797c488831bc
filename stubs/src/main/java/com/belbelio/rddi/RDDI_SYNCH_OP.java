package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDI_SYNCH_OP {
    RDDI_SYNCH_GO,
    RDDI_SYNCH_STOP
}
