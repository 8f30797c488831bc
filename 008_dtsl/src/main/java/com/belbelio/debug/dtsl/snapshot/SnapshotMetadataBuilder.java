package com.belbelio.debug.dtsl.snapshot;

import com.belbelio.debug.dtsl.components.CSCTI;
import com.belbelio.debug.dtsl.components.CSFunnel;
import com.belbelio.debug.dtsl.components.CSTMC;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.ITimestampInfo;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a helper wrapper for creating a SnapshotMetadata object to give to a snapshot writer.
 * It reduces the burden on the client by avoiding retrieving all of the metadata directly.
 */
public class SnapshotMetadataBuilder {
    // internal data
    IConfiguration m_Configuration;
    SnapshotMetadata m_Metadata = new SnapshotMetadata();

    /**
     * Create a new SnapshotMetadataBuilder object which will use the timestamp and trace source/device metadata
     * from the given configuration and devices to store metadata.<br>
     * Timestamp information will be gathered at this point.
     * @param configuration configuration on which timestamp metadata will be queried. 
     */
    public SnapshotMetadataBuilder(IConfiguration configuration) {
        // All configuration metadata is read once, here. Later changes to the configuration are
        // not seen unless another builder is created.
        m_Configuration  = configuration;
        
        extractSystemMetadata();
        extractTraceSourceMetadata();
        extractTraceDeviceMetadata();
    }
    
    /**
     * Retrieve the created snapshot metadata.<br>
     * Returns the object which is being modified by this builder. Any subsequent modifications
     * from this builder are reflected in the returned object.
     */
    public SnapshotMetadata getMetadata() {
        // This is the live object and not a copy, so calls made on the builder after this point
        // still change what the caller holds.
        return m_Metadata;
    }

    /**
     * Register trace dump.
     * @param id an ID with which the trace dump can be referred to in the snapshot 
     * @param traceCapture the trace capture the dump metadata is taken from
     * @param streamID the stream ID of the dumped trace
     * @param path file that contains the dump
     */
    public void addTraceDump(String id, ITraceCapture traceCapture, 
                             int streamID, String path) {
        // The capture's metadata is copied into a new map, so adding the file key below does not
        // modify the capture's own map.
        Map<String,String> dumpMetaData = extractDumpMetadata(traceCapture, streamID, path);
        // Overrides any "file" value that comes from the capture. Because of this, every dump
        // added here has a file property, and the writer's fallback to the id is not used for it.
        dumpMetaData.put(SnapshotMetadata.TRACE_FILE, path);
        // add dump metadata to snapshot
        m_Metadata.addTraceDumpMetadata(id, dumpMetaData);
    }

    /**
     * Register trace dump.
     * @param id an ID with which the trace dump can be referred to in the snapshot 
     * @param traceCapture the trace capture the dump metadata is taken from
     * @param source the trace source whose stream ID is used
     * @param path file that contains the dump
     */
    public void addTraceDump(String id, ITraceCapture traceCapture, 
                             ITraceSource source, String path) {
        // The dump is keyed by the source's stream ID.
        addTraceDump(id, traceCapture, source.getStreamID(), path);
    }

    public void addCore(String id, String type) {
        m_Metadata.addCore(id, type);
    }

    public void addCluster(String clusterID, String coreType, String[] coreIDs) {
        m_Metadata.addCluster(clusterID, coreType, coreIDs);
    }

    public void addCoreRegisters(String id, List<RegisterValue> regs) {
        m_Metadata.addCoreRegisters(id, regs);
    }

    /**
     * Register a memory dump file for a core.
     */
    public void addCoreMemoryRegion(String id, String prefix, long address, long size, String path) {
        m_Metadata.addCoreMemoryRegion(id, prefix, address, size, path);
    }
    public void addCoreMemoryRegion(String id, String prefix, long address, String path) {
        m_Metadata.addCoreMemoryRegion(id, prefix, address, path);
    }

    private void extractSystemMetadata() {
        // If there is no timestamp info, null is passed and addSystemMetadata ignores it, so
        // trace.ini gets no timestamp section.
        m_Metadata.addSystemMetadata(SnapshotMetadata.SYSTEM_TIMESTAMP, extractTimestampMetadata());
    }

    private Map<String, String> extractTimestampMetadata() {
        ITimestampInfo timestamp = m_Configuration.getTimestampInfo();
        if (timestamp == null) {
            return null;
        }

        Map<String, String> tsData = new LinkedHashMap<String, String>();
        // Clock frequency is stored as a decimal string, for example 100000000 for 100 MHz.
        tsData.put(SnapshotMetadata.SYSTEM_TIMESTAMP_FREQ, 
                Long.toString(timestamp.getClockFrequency()));
        
        return tsData;
    }
    
    private void extractTraceSourceMetadata() {
        for (ITraceSource source : m_Configuration.getAllTraceSources()) {
            if (!source.isEnabled()) {
                // Do not record disabled devices.
                continue;
            }
            
            Map<String,String> metadata = new LinkedHashMap<String,String>();

            // Record the trace source configuration. To capture vendor-specific
            // configuration, add it to the trace source metadata.
            metadata.putAll(source.getMetadata());
            
            // To associate sources -> core, add in a "core" key to mappings only 
            // when appropriate.
            String assoc = getAssociatedCore(source);
            if (assoc != null) {
                // Added after the copy, so it overrides any "core" value from the source. The
                // writer reads this key for core_trace_sources and leaves it out of the device
                // file.
                metadata.put("core", assoc);
            }

            // If the source has no metadata and no associated core, the map is empty and the
            // source is not recorded at all.
            m_Metadata.addTraceSourceMetadata(source.getName(), metadata, source.getRegistersForSnapshot());
        }
    }

    private void extractTraceDeviceMetadata() {
        for (IDevice device : m_Configuration.getDevices()) {
            Map<String,String> metadata = new LinkedHashMap<String,String>();
            // Devices that are not funnels, CTIs or TMCs keep this empty list and the empty map,
            // and are skipped below.
            List<RegisterValue> registers = Collections.<RegisterValue>emptyList();

            // Only funnels, CTIs and TMCs are dumped.
            if (device instanceof CSFunnel) {
                metadata.putAll(((CSFunnel) device).getMetadata());
                registers = ((CSFunnel) device).getRegistersForCurrentConfiguration();
            } else if (device instanceof CSCTI) {
                metadata.putAll(((CSCTI) device).getMetadata());
                registers = ((CSCTI) device).getRegistersForCurrentConfiguration();
            } else if (device instanceof CSTMC) {
                metadata.putAll(((CSTMC) device).getMetadata());
                registers = ((CSTMC) device).getRegistersForCurrentConfiguration();
            }

            // Skips early. addTraceDeviceMetadata would also ignore an entry with empty metadata
            // and no registers.
            if (metadata.isEmpty() && registers.isEmpty()) {
                continue;
            }
            
            m_Metadata.addTraceDeviceMetadata(device.getName(), metadata, registers);
        }
    }

    private String getAssociatedCore(ITraceSource source) {
        return m_Configuration.getDeviceForTraceSource(source);
    }
    
    private Map<String,String> extractDumpMetadata(ITraceCapture traceCapture, int streamID, String path) {
        Map<String,String> metadata = new LinkedHashMap<String, String>();
        metadata.putAll(traceCapture.getMetadata(streamID));
        return metadata;
    }
}
