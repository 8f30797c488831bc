package com.belbelio.debug.dtsl.configurations.options;

import java.util.List;

/**
 * Told when configuration option values change: one event, or a list when several options
 * changed together.
 */
public interface IOptionObserver
{
    void notify(IOptionChangeEvent event);

    void notify(List<IOptionChangeEvent> events);
}
