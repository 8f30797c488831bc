package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * An option holding a string.
 */
public interface IStringOption extends IOption
{
    String valueOf(String valStr) throws DTSLException;
}
