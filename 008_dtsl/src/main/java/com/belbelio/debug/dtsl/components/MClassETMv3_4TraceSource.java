/*
 * Subclass of ETMv3_4TraceSource that reports no triggers, trace start points, trace stop points
 * or trace ranges. Construction, including the stream ID, passes unchanged to the parent.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

public class MClassETMv3_4TraceSource extends ETMv3_4TraceSource
{
    public MClassETMv3_4TraceSource(IConfiguration configuration, int deviceNo, int streamID, String name) throws DTSLException
    {
        super(configuration, deviceNo, streamID, name);
    }

    /**
     * Each of the four overrides returns a constant false, whatever the device state.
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
