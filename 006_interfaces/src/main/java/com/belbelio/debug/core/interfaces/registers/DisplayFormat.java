package com.belbelio.debug.core.interfaces.registers;

/**
 * This enum specifies the preferred format for displaying register fields.
 *
 */
public enum DisplayFormat
{
    /**
     * Hexadecimal representation
     */
    HEX,

    /**
     * Floating point representation
     */
    FLOAT,

    /**
     * Signed integer decimal representation
     */
    INT,

    /**
     * Unsigned integer decimal representation
     */
    UINT,

    /**
     * Binary representation
     */
    BIN,

    /**
     * Boolean representation
     */
    BOOL;
}
