package com.belbelio.debug.dtsl.configurations.options;

/**
 * An element that only groups or labels options in a UI; it holds no value.
 */
public interface IDisplayElement extends IOption
{
}
