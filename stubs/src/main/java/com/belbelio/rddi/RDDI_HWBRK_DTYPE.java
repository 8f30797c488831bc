package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDI_HWBRK_DTYPE {
    RDDI_HWBRK_DNONE
}
