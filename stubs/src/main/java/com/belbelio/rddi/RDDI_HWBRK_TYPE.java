package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDI_HWBRK_TYPE {
    RDDI_HWBRK_EXEC,
    RDDI_HWBRK_READ,
    RDDI_HWBRK_WRITE,
    RDDI_HWBRK_ACCESS
}
