package com.belbelio.debug.core.interfaces.datamodel;

/**
 * Type of content that a field expects to contain within its records.
 *
 */
public enum DataType
{
    /**
     * Describes the kind of value a field holds; see Format for how that value is shown.
     */
    TEXT, NUMBER, ADDRESS
}
