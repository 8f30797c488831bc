package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This implementation of ITraceSource extends TraceDevice to
 * provide default get/set methods for stream id and encoding name.
 */
public class TraceSource extends TraceDevice implements ITraceSource {

	/** Well-known metadata key for stream ID values */
	public static final String STREAM_ID = "stream";
	/** Well-known metadata key for trace source format values */
	public static final String FORMAT = "format";	
	/** Well-known metadata key for the core associated with the trace source */
	public static final String CORE = "core";
	

	/**
	 * The stream ID can be changed after construction and is reported under STREAM_ID in
	 * getMetadata.
	 */
	private int m_StreamID;	
	private TraceSourceEncodingType m_encodingType;
	private String m_encodingDisplayName;
	private final String m_name;
	/**
	 * Sources start enabled, and snapshot mode starts off. Both are only stored here.
	 */
	private boolean m_enabled = true;
	private boolean m_SnapshotMode = false;
	
	
	/**
	 * 
	 * @param streamID: stream id to be assigned to this source.
	 * @param name: Name of the trace source
	 * @throws DTSLException
	 */
	public TraceSource(int streamID, String name) throws DTSLException
	{
		// With no encoding type given, getMetadata omits the FORMAT entry.
		this (streamID, name, (TraceSourceEncodingType) null, "Generic Trace Source");
	}
	
	/**
	 * 
	 * @param streamID: stream id to be assigned to this source.
	 * @param name: Name of the trace source
	 * @param encodingType: Encoding type to be assigned to this trace source.
	 * @param encodingDisplayName: Display name of the encoding.
	 * @throws DTSLException
	 */
	public TraceSource(int streamID, String name, TraceSourceEncodingType encodingType, String encodingDisplayName) throws DTSLException 
	{	
		m_StreamID = streamID;
		m_encodingType = encodingType;
		m_encodingDisplayName = encodingDisplayName;
		m_name = name;
	}
	
	
	public String getName() {
		return m_name;
	}

	
	public int getStreamID()
	{
		return m_StreamID;
	}
	
	/**
	 * This is an alias for getStreamID.
	 */
	public int streamID()
	{
		return getStreamID();
	}
	
	public void setStreamID(int streamID)
	{
		m_StreamID = streamID;
	}
	
		
	public TraceSourceEncodingType getEncodingName()
	{
		return m_encodingType;
	}

	public String getEncodingDisplayName()
	{
		return m_encodingDisplayName;
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	/**
	 * Controlled by Trace Capture object to disable/enable the trace sources based on requirement
	 */
	public void setEnabled(boolean enable) {
		m_enabled = enable;
	}
	
	public Map<String, String> getMetadata()
	{
		// LinkedHashMap keeps insertion order, so stream comes before format. A new map is built
		// on each call.
		Map<String, String> metadata = new LinkedHashMap<String, String>();
		metadata.put(STREAM_ID, Integer.toString(m_StreamID));
		if (m_encodingType!=null) {
			metadata.put(FORMAT, m_encodingType.toString());
		}
		return metadata;
	}
	
		
	@Override
	public List<RegisterValue> getRegistersForSnapshot() {
		
		// Collections.emptyList is immutable, so an override that appends must build its own list.
		return Collections.emptyList();
	}
	
	public List<RegisterValue>getRegistersForCurrentConfiguration()
	{
		return Collections.emptyList();
	}
	/**
	 * @category HelperMethod
	 * @param mode
	 */
    public void setSnapshotMode(boolean mode)
    { 
    	m_SnapshotMode = mode;
    }
    public boolean getSnapshotMode()
    { 
    	return m_SnapshotMode;
    }
	
}
