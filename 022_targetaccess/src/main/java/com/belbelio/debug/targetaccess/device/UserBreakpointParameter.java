/*
 * Pairs a breakpoint option with the raw string value given for it. The name and the condition key
 * come from the option, and the description is formatted from the option's message using the
 * stored value.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointParameter;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;

/**
 * An implementation of a single user breakpoint parameter
 *
 * @param <T> The value type of the parameter
 */
public abstract class UserBreakpointParameter<T> implements IUserBreakpointParameter<T>
{
    private final String value;
    private final IBreakpointOption<T> option;

    public UserBreakpointParameter(IBreakpointOption<T> option, String optionValue)
    {
        this.value = optionValue;
        this.option = option;
    }

    @Override
    public String getParameterName()
    {
        return option.getOptionName();
    }

    @Override
    public String getParameterValue()
    {
        return value;
    }

    @Override
    public String getDescription()
    {
        // The stored string is the only argument to the option's message format, and the localised
        // text of the result is returned.
        return option.getOptionMessage().format(new Object[]{value}).getLocalisedValue();
    }

    @Override
    public PropertyKey<T> getConditionKey()
    {
        return option.getKey();
    }
}
