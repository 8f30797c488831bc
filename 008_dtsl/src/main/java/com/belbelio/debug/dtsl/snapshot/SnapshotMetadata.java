/*
 * Collects what a snapshot needs before it is written: system sections such as timestamp
 * frequency, trace source and device settings with their registers, trace dump descriptions, cores
 * with registers and memory dumps, and cluster membership. Callers such as SnapshotMetadataBuilder
 * fill it through the add methods, and SnapshotWriter reads it back through the getters. Each
 * getter returns a read-only view of the live map, so entries added later still show through it.
 * Adding under an existing key replaces the earlier entry.
 */
package com.belbelio.debug.dtsl.snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores metadata for a snapshot.
 */
public class SnapshotMetadata {
    private Map<String, Map<String, String>> m_SystemMetadata = new LinkedHashMap<String, Map<String, String>>();

    public static final String SYSTEM_TIMESTAMP = "timestamp";
    public static final String SYSTEM_TIMESTAMP_FREQ = "frequency";

    /**
     * Null or empty maps are ignored, so no empty section is stored. A repeated section name
     * replaces the previous map but keeps its original position in the LinkedHashMap.
     */
    public void addSystemMetadata(String section, Map<String,String> metadata) {
        if (metadata != null && !metadata.isEmpty()) {
            m_SystemMetadata.put(section, metadata);
        }
    }

    public Map<String, Map<String, String>> getSystemMetadata() {
        return Collections.unmodifiableMap(m_SystemMetadata);
    }

    /**
     * Meta data for a single trace source (or funnel/ETF/TMC) in the system.
     */
    public static class DeviceInfo {
        public Map<String,String> metadata;
        public List<RegisterValue> registers;
        DeviceInfo(Map<String,String> metadata, List<RegisterValue> registers) {
            this.metadata = metadata;
            this.registers = registers;
        }
    };

    
    /**
     * Unordered, unlike the other maps here; SnapshotWriter sorts the source names itself before
     * it numbers the device files.
     */
    private Map<String, DeviceInfo> m_TraceSourceInfo = new HashMap<String, DeviceInfo>();

    /**
     *  Trace metadata keys for name and file.
     */
    public static final String TRACE_NAME = "name";
    public static final String TRACE_FILE = "file";

    /**
     * Trace source format key and key listing the sources of a trace buffer.
     */
    public static final String TRACE_FORMAT = "format";
    public static final String TRACE_SOURCES = "sources";
    
    /**
     * Entries are kept only when metadata is non-empty, so SnapshotWriter can read the metadata of
     * every stored source without a null check.
     */
    public void addTraceSourceMetadata(String source, Map<String,String> metadata, List<RegisterValue> registers) {
        if (metadata != null && !metadata.isEmpty()) {
            m_TraceSourceInfo.put(source, new DeviceInfo(metadata, registers));
        }
    }

    public Map<String, DeviceInfo> getTraceSourceMetadata() {
        return Collections.unmodifiableMap(m_TraceSourceInfo);
    }

    private Map<String, Map<String, String>> m_TraceDumpMetadata = new LinkedHashMap<String, Map<String, String>>();

    public void addTraceDumpMetadata(String path, Map<String,String> metadata) {
        if (metadata != null && !metadata.isEmpty()) {
            m_TraceDumpMetadata.put(path, metadata);
        }
    }

    public Map<String, Map<String, String>> getTraceDumpMetadata() {
        return Collections.unmodifiableMap(m_TraceDumpMetadata);
    }

    private Map<String, DeviceInfo> m_TraceDeviceMetadata = new LinkedHashMap<String, DeviceInfo>();

    /**
     * Unlike a trace source, a device is kept when either metadata or registers are present. Null
     * arguments become empty immutable collections, so a stored DeviceInfo never holds null.
     */
    public void addTraceDeviceMetadata(String path, Map<String,String> metadata, List<RegisterValue> registers) {
        if (metadata == null) {
            metadata = Collections.<String,String>emptyMap();
        }
        if (registers == null) {
            registers = Collections.<RegisterValue>emptyList();
        }

        if (!metadata.isEmpty() || !registers.isEmpty()) {
            m_TraceDeviceMetadata.put(path, new DeviceInfo(metadata, registers));
        }
    }

    public Map<String, DeviceInfo> getTraceDeviceMetadata() {
        return Collections.unmodifiableMap(m_TraceDeviceMetadata);
    }

    private Map<String,List<String>> m_Clusters = new LinkedHashMap<>();

    /**
     * Also registers each listed core with the given type, creating it if new and overwriting any
     * earlier type. An empty array still stores the cluster, with no members.
     */
    public void addCluster(String clusterID, String type, String[] cores) {
        for (String c : cores) {
            addCore(c, type);
        }
        m_Clusters.put(clusterID, Arrays.asList(cores));
    }

    public Map<String,List<String>> getClusters() {
        return Collections.unmodifiableMap(m_Clusters);
    }

    public static class MemoryRegion {
        String prefix;
        long address;
        long size;
        String path;
    };

    public static class CoreInfo {
        public List<RegisterValue> registers = new ArrayList<RegisterValue>();
        public List<MemoryRegion> memoryRegions = new ArrayList<MemoryRegion>();
        public String type;

        CoreInfo() {}
    };

    private Map<String, CoreInfo> m_Cores = new LinkedHashMap<String, CoreInfo>();

    /**
     * Creates the core on first use; otherwise it only changes the type and keeps any registers
     * and memory regions already added.
     */
    public void addCore(String coreID, String type) {
        CoreInfo coreInfo = m_Cores.get(coreID);

        if (coreInfo == null) {
            coreInfo = new CoreInfo();
            m_Cores.put(coreID, coreInfo);
        }

        coreInfo.type = type;
    }

    public Map<String, CoreInfo> getCores() {
        return Collections.unmodifiableMap(m_Cores);
    }
    /**
     * Creates the core if it is absent, leaving its type null until addCore or addCluster sets it.
     * Registers accumulate across calls rather than replacing earlier ones.
     */
    public void addCoreRegisters(String coreID, List<RegisterValue> registers) {
        CoreInfo coreInfo = m_Cores.get(coreID);

        if (coreInfo == null) {
            coreInfo = new CoreInfo();
            m_Cores.put(coreID, coreInfo);
        }

        coreInfo.registers.addAll(registers);
    }

    /**
     * Regions are kept in the order added. SnapshotWriter numbers them dump1, dump2 and so on in
     * that order, and treats a size of -1 as having no length.
     */
    public void addCoreMemoryRegion(String coreID, String prefix, long address, long size, String path) {
        CoreInfo coreInfo = m_Cores.get(coreID);

        if (coreInfo == null) {
            coreInfo = new CoreInfo();
            m_Cores.put(coreID, coreInfo);
        }

        MemoryRegion memRegion = new MemoryRegion();
        memRegion.prefix = prefix;
        memRegion.address = address;
        memRegion.size = size;
        memRegion.path = path;
        coreInfo.memoryRegions.add(memRegion);
    }

    /**
     * Adds a memory region of unspecified length (size -1).
     */
    public void addCoreMemoryRegion(String coreID, String prefix, long address, String path) {
        addCoreMemoryRegion(coreID, prefix, address, -1, path);
    }

}
