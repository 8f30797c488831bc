/*
 * Wraps the ELA600 analyzer as a trace source. Trace start sets the enable bit through the
 * inherited setEnable, and trace stop clears it, which also polls for the busy bit to drop. The
 * pre/post hooks and snapshot methods do nothing or return empty results. The stream ID given at
 * construction can be replaced through setStreamID and is written into the metadata map.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IELATraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single ELA trace source
 */
public class ELATraceSource extends ELA600 implements IELATraceSource
{
    private int m_streamID ;

    /**
     * Only setEnabled changes this; traceStart and traceStop leave it alone, so isEnabled reports
     * the caller's setting, not the hardware state.
     */
    private boolean m_enabled;

    
    public ELATraceSource(IConfiguration config, int associatedCoreID, int streamID, String name) throws DTSLException
    {
        super(config, associatedCoreID, name);

        m_streamID = streamID;
    }

    @Override
    public void connect() throws DTSLException {
    	super.connect();
    }
    
    @Override
    public void postConnect() throws DTSLException
    {
    	super.postConnect();
    }

	@Override
	public void preTraceStart(ITraceCapture traceCapture)
			throws DTSLException {
	}

    @Override
    public void traceStart(ITraceCapture par)throws DTSLException
    {
    	// Sets bit 0 of control register 0x0, keeps its other bits, then marks the component
    	// enabled.
    	super.setEnable(true);
    }
    
	@Override
	public void postTraceStart(ITraceCapture traceCapture)
			throws DTSLException {
	}

	@Override
	public void preTraceStop(ITraceCapture traceCapture) throws DTSLException {
	}

    public void traceStop(ITraceCapture par) throws DTSLException
    {
    	// Clears bit 0, then reads the control register up to ten times for the busy bit; if it
    	// stays set, only a warning is logged and no exception is thrown.
    	super.setEnable(false);        
    }

    @Override
	public void postTraceStop(ITraceCapture traceCapture) throws DTSLException {
	}

    public void setEnabled(boolean enable)
    {
        m_enabled = enable;
    }

    @Override
    public boolean isEnabled()
    {
        return m_enabled;
    }

	public int streamID() {
		return m_streamID;
	}

	@Override
	public int getStreamID() {
		return m_streamID;
	}

	@Override
	public void setStreamID(int streamID) {
		m_streamID = streamID;
	}
	
	/**
	 * Add id and format to metadata.
	 */
    public Map<String, String>getMetadata()
	{
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put("stream", Integer.toString(m_streamID));
		// As written here getEncodingName returns UNKNOWN, never null, so "format" is added next
		// to "stream", which holds decimal text such as "3".
		if(getEncodingName()!=null)
			metadata.put("format", getEncodingName().toString());
		
		return metadata;
	}
	
	@Override
	public List<RegisterValue> getRegistersForSnapshot() {
		return Collections.emptyList();
	}

	@Override
	public List<RegisterValue> getRegistersForCurrentConfiguration() {
		return Collections.emptyList();
	}

	@Override
	public void setSnapshotMode(boolean enable) {
		
	}

	@Override
	public boolean getSnapshotMode() {
		return false;
	}
	
	@Override
	public ITraceSource.TraceSourceEncodingType getEncodingName()
	{
		return ITraceSource.TraceSourceEncodingType.UNKNOWN;
	}
	
	@Override
	public String getEncodingDisplayName()
	{
		return "ELATraceSource";
	}
}
