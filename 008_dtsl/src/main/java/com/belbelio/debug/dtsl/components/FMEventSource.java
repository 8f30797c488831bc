/*
 * Deprecated trace source for Fast Models event trace with the FME encoding type. It is put into
 * snapshot mode at construction so its trace is only read, and it reports version 0.0.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IFMEventSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

/**
 * Fast Models - FME Event Source 
 */
@Deprecated
public class FMEventSource  extends ARMCoreTraceSourceBase implements IFMEventSource
{
    public FMEventSource(IConfiguration configuration, int deviceNo, int atbStreamID, String name) throws DTSLException
    { 
        // The base class gets the FME encoding type and a fixed description string.
        super(configuration, deviceNo, atbStreamID, name, ITraceSource.TraceSourceEncodingType.FME, "Fast Models Event Trace");  //$NON-NLS-1$
               
        // read-only trace
        setSnapshotMode(true);
    }       
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceSource#getMajorVersion()
     */
    @Override
    public int getMajorVersion()
    {
        // The major and minor versions are both fixed at 0.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceSource#getMinorVersion()
     */
    @Override
    public int getMinorVersion()
    {
        return 0;
    }
}
