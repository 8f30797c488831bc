/*
 * Preferred ways to present a register or register field value.
 */
package com.belbelio.debug.configdatabase.interfaces;

public enum DisplayFormat
{
    HEX,
    FLOAT,
    INT,
    UINT,
    BIN,
    BOOL;
}
