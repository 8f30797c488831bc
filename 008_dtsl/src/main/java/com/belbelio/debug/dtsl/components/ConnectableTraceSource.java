package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * ConnectableTraceSource is a base class for trace sources.
 * It extends ConnectableTraceDevice and implements ITraceSource.
 */
public class ConnectableTraceSource extends ConnectableTraceDevice implements
        ITraceSource {

    private int m_StreamID;
    private TraceSourceEncodingType m_encodingType;
    private String m_encodingDisplayName;
    /**
     * Sources start enabled.
     */
    private boolean m_enabled = true;
    private boolean m_SnapshotMode = false;

    /**
     * Constructor.
     *
     * @param configuration IPE Configuration interface.
     * @param deviceNo      ID to be used in top-level memory map.
     * @param streamID      The streamID for this source
     * @param name          Name
     * @throws DTSLException
     */
    public ConnectableTraceSource(IConfiguration configuration,
                                  int deviceNo, int streamID, String name)
            throws DTSLException {
        // No encoding type is set, so getMetadata omits the "format" entry.
        this(configuration, deviceNo, streamID, name,
                null, "Generic Trace Source");
    }


    /**
     * Constructor.
     *
     * @param configuration           IPE Configuration interface.
     * @param deviceNo                ID to be used in top-level memory map.
     * @param streamID                The streamID for this source.
     * @param name                    Name.
     * @param encodingType            The {@link TraceSourceEncodingType}
     *                                used by this source.
     * @param encodingTypeDisplayName A display name for the encoding used by
     *                                this source.
     * @throws DTSLException
     */
    public ConnectableTraceSource(IConfiguration configuration,
                                  int deviceNo, int streamID, String name,
                                  TraceSourceEncodingType encodingType,
                                  String encodingTypeDisplayName)
            throws DTSLException {
        super(configuration, deviceNo, name);
        m_StreamID = streamID;
        m_encodingType = encodingType;
        m_encodingDisplayName = encodingTypeDisplayName;
    }

    @Override
    public int getStreamID() {
        return m_StreamID;
    }

    /**
     * @return The sources streamID
     */
    public int streamID() {
        return getStreamID();
    }

    /**
     * Sets the streamID for this source.
     *
     * @param streamID
     */
    public void setStreamID(int streamID) {
        m_StreamID = streamID;
    }

    /**
     * Provides the encoding type used by this source.
     *
     * @return The encoding type used by this source, or null if none is set.
     */
    public TraceSourceEncodingType getEncodingName() {
        return m_encodingType;
    }

    /**
     * Provides a display name for the encoding used by this source.
     *
     * @return A display name for the encoding used by this source.
     */
    public String getEncodingDisplayName() {
        return m_encodingDisplayName;
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public void setEnabled(boolean enable) {
        m_enabled = enable;
    }


    @Override
    public Map<String, String> getMetadata() {
        Map<String, String> metadata = super.getMetadata();
        // The stream ID is written in decimal: stream 3 gives "3". "format" is added only when an
        // encoding type is set.
        metadata.put("stream", Integer.toString(m_StreamID));
        if (getEncodingName() != null) {
            metadata.put("format", getEncodingName().toString());
        }
        return metadata;
    }

    /**
     * Returns a list containing the {@link RegisterValue}s to be written
     * in the case of snapshot trace capture.
     *
     * @return List containing the RegisterValues to be written
     */
    @Override
    public List<RegisterValue> getRegistersForSnapshot() {
        // Empty by default; subclasses supply their registers.
        return Collections.emptyList();
    }

    public List<RegisterValue> getRegistersForCurrentConfiguration() {
        return Collections.emptyList();
    }

    /**
     * Sets whether snapshot mode is active.
     */
    public void setSnapshotMode(boolean enable) {
        // Only stored here; no behaviour in this class depends on it.
        m_SnapshotMode = enable;
    }

    /**
     * Gets whether snapshot mode is active.
     *
     * @return Whether snapshot mode is active.
     */
    public boolean getSnapshotMode() {
        return m_SnapshotMode;
    }
}
