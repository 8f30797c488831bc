package com.belbelio.debug.dtsl.configurations.options;

/**
 * A change of value of a configuration option.
 */
public interface IOptionChangeEvent
{
    IOption getOption();

    String getValue();

    Object getContext();
}
