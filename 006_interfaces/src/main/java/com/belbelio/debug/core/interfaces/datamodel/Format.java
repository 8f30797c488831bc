package com.belbelio.debug.core.interfaces.datamodel;

/**
 * Valid formats for data displayed by the data model.
 *
 */
public enum Format
{
    /**
     * Display formats only; the stored cell value is not changed by them.
     */
    DECIMAL, HEX, PERCENT, FLOAT
}
