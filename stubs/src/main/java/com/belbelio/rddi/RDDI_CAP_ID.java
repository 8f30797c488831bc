package com.belbelio.rddi;

/*
 * Stand-in for the debug probe interface (RDDI), a native library that this machine lacks.
 */
public enum RDDI_CAP_ID {
    RDDI_CAP_SYS,
    RDDI_CAP_DEV,
    RDDI_CAP_EXE,
    RDDI_CAP_MEM,
    RDDI_CAP_BRK,
    RDDI_CAP_STRINGS,
    RDDI_CAP_REGINFO,
    RDDI_CAP_REGMAP,
    RDDI_CAP_RAMINFO
}
