package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;
import java.util.Optional;

/**
 * Additional interface IEnumOption has sub-options when using IEnumOption.setSubValue.
 * Note, once set a sub value can not be unset or removed.
 */
public interface IRadioEnumOption extends IEnumOption
{
    /**
     * An enum value paired with its sub-option, as returned by subOption and getSubValues.
     */
    interface IValueWithOption extends IValue
    {
        /**
         * Sub-option attached to this value. Per the interface note, it cannot be unset once set.
         */
        Optional<IOption> getOption();
        IValue getValue();
    }

    /**
     * Return sub-option
     * @param optionName the name of the sub-option
     * @return the sub-option otherwise null
     */
    IValueWithOption subOption(String optionName) throws DTSLException;

    /**
     * Get sub-options.
     * @return a list of sub-options otherwise empty
     */
    List<IValueWithOption> getSubValues() throws DTSLException;
}
