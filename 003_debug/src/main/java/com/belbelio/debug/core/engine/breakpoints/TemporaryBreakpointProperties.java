package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;

/**
 * Properties to use for a temporary breakpoint
 *
 */
public class TemporaryBreakpointProperties extends BreakpointProperties
{
    /**
     * Indicate that a breakpoint is temporary or not
     */
    public static final PropertyKey<Boolean> IS_TEMPORARY = new PropertyKey<Boolean>("isTemporary"); //$NON-NLS-1$
}
