/*
 * Subclass of ETMv3_1TraceSource whose four capability queries all return false: triggers, trace
 * start points, trace stop points and trace ranges. The constructor passes its arguments unchanged
 * to the parent.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * Implements support for an ETMv3.1 component configured with M-profile options.
 *
 */
public class MClassETMv3_1TraceSource extends ETMv3_1TraceSource
{
    public MClassETMv3_1TraceSource(IConfiguration configuration, int deviceNo, String name) throws DTSLException
    {
        super(configuration, deviceNo, name);
    }

    /**
     * Each override returns a constant and does not consult the device or the configuration.
     */
    @Override
    public boolean hasTriggers()
    {
        return false;
    }

    @Override
    public boolean hasTraceStartPoints()
    {
        return false;
    }

    @Override
    public boolean hasTraceStopPoints()
    {
        return false;
    }

    @Override
    public boolean hasTraceRanges()
    {
        return false;
    }
}
