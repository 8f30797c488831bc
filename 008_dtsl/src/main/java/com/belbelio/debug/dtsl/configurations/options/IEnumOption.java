package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;

/**
 * An option holding one of a list of named values, each of which may carry a sub-option.
 */
public interface IEnumOption extends IOption
{
    List<IValue> getValues();

    /**
     * @throws DTSLException if no value has that name
     */
    IValue valueOf(String valStr) throws DTSLException;

    /**
     * @return the value of that name, or null
     */
    IValue subOption(String valStr) throws DTSLException;
}
