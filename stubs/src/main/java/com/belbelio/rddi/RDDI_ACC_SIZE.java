package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDI_ACC_SIZE {
    RDDI_ACC_DEF,
    RDDI_ACC_BYTE,
    RDDI_ACC_HALF,
    RDDI_ACC_WORD,
    RDDI_ACC_WORD40,
    RDDI_ACC_WORD64
}
