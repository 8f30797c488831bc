package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsGroup;

/**
 * Settings group named "breakpoint", created in the given registry.
 */
public class BreakpointGroup extends SettingsGroup {

    public static final String NAME = "breakpoint";

    /**
     * Create the breakpoint settings group
     * 
     * @param theRegistry The settings registry
     */
    public BreakpointGroup(ISettingsRegistry theRegistry) {
        super(theRegistry, NAME);
    }
}
