package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * An option holding an integer between a minimum and a maximum.
 */
public interface IIntegerOption extends IOption
{
    /**
     * How the value is shown.
     */
    enum DisplayFormat { DEC, HEX }

    long valueOf(String valStr) throws DTSLException;

    long getMinimumValue();

    long getMaximumValue();

    DisplayFormat getDisplayFormat();
}
