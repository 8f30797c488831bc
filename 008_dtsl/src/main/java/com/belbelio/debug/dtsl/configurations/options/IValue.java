package com.belbelio.debug.dtsl.configurations.options;

import java.util.Optional;

/**
 * A value of an enum option.
 */
public interface IValue
{
    String getName();

    String getDisplayName();

    Optional<IOption> getOption();
}
