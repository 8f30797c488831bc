/*
 * Trace capture that adds no behaviour and passes its configuration, device number, name and core
 * straight to BBBTraceCapture.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;

public class MTBTraceCapture extends BBBTraceCapture
{
    public MTBTraceCapture(IConfiguration configuration, int deviceNo, String name, IDevice core) throws DTSLException
    {
        super(configuration, deviceNo, name, core);
    }
    
}
