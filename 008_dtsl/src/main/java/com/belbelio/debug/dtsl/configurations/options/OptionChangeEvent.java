/*
 * Carries one option change: the option, the caller's context object, and the new value kept as
 * text. The generic constructor stores value.toString(), while a String argument selects the
 * second constructor and is stored unchanged.
 */
package com.belbelio.debug.dtsl.configurations.options;

/**
 * Implementation of interface describing a change of value for a configuration option.
 */
public class OptionChangeEvent implements IOptionChangeEvent
{
    public <T> OptionChangeEvent(Object context, T value, IOption option) {
        this.context = context;
        this.option = option;
        val = value.toString();
    }

    public <T> OptionChangeEvent(Object context, String value, IOption option) {
        this.context = context;
        this.option = option;
        val = value;
    }

    @Override
    public IOption getOption() {
        return option;
    }

    @Override
    public String getValue() {
        return val;
    }

    @Override
    public Object getContext() {
        return context;
    }

    private Object context;
    private IOption option;
    private String val;
}
