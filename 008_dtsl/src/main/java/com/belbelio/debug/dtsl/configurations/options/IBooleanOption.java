package com.belbelio.debug.dtsl.configurations.options;

/**
 * An option holding true or false.
 */
public interface IBooleanOption extends IOption
{
    boolean valueOf(String valStr);
}
