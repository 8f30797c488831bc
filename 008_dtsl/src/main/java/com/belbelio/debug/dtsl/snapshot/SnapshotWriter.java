/*
 * Turns a SnapshotMetadata into a snapshot directory of INI files plus a readme. The static write
 * builds a one-shot writer whose constructor sorts the core and trace source names once. Those
 * sorted lists fix both the device numbering and the order in which device files are written,
 * while writeContents needs only their combined count to list device1.ini to deviceN.ini. Files
 * are written in a fixed order: snapshot.ini, trace.ini, the device files, then README.txt. Any
 * IOException along the way becomes a DTSLException that names the directory.
 */
package com.belbelio.debug.dtsl.snapshot;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.snapshot.Snapshot.DEVICE;
import com.belbelio.debug.dtsl.snapshot.Snapshot.SNAPSHOT;
import com.belbelio.debug.dtsl.snapshot.Snapshot.TRACE;
import com.belbelio.ini.IniFileWriter;
import com.belbelio.io.Files;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Handles writing out metadata to disk.
 */
public class SnapshotWriter {
    private final SnapshotMetadata m_Metadata;
    
    static void write(SnapshotMetadata metadata, File path) throws DTSLException {
        SnapshotWriter writer = new SnapshotWriter(metadata);
        writer.write(path);
    }

    private SnapshotWriter(SnapshotMetadata metadata) {
        m_Metadata = metadata;
        
        // Sorting here fixes the mapping from name to device file number: cores take the lowest
        // numbers in name order, and trace sources follow in name order.
        m_coreNames = new ArrayList<String>(m_Metadata.getCores().keySet());
        Collections.sort(m_coreNames);
        m_sourceNames = new ArrayList<String>(m_Metadata.getTraceSourceMetadata().keySet());
        Collections.sort(m_sourceNames);
    }

    /**
     * A missing directory is created first so that the directory and writability checks below can
     * pass for a new path. A path that exists as a plain file fails the directory check.
     */
    private void write(File path) throws DTSLException {
        try {
            if (!path.exists()) {
                Files.mkdirs(path);
            }
        } catch (IOException e) {
            throw new DTSLException(Messages.FAILED_TO_WRITE_METADATA.format(path, e.getLocalizedMessage()), e);
        }

        if (!path.isDirectory()) {
            throw new DTSLException(Messages.FAILED_TO_WRITE_METADATA_NOT_DIR.format(path));
        }
        if (!path.canWrite()) {
            throw new DTSLException(Messages.FAILED_TO_WRITE_METADATA_NOT_WRITABLE.format(path));
        }

        try {
            writeContents(new File(path, Snapshot.SNAPSHOT_FILENAME));

            writeTraceMetadata(new File(path, Snapshot.TRACE_FILENAME));

            writeDevices(path);
            
            writeReadMe(new File(path, Snapshot.README_FILENAME));
        } catch (IOException e) {
            // Report I/O failures as a DTSLException.
            throw new DTSLException(Messages.FAILED_TO_WRITE_METADATA.format(path, e.getLocalizedMessage()), e);
        }
    }

    private void writeContents(File contentFile) throws IOException {
        IniFileWriter ini = new IniFileWriter();
        
        ini.appendComment("DS-5 snapshot");

        ini.appendSection(SNAPSHOT.SECTION_SNAPSHOT);
        ini.appendProperty(SNAPSHOT.SNAPSHOT_VERSION_TAG, SNAPSHOT.SNAPSHOT_VERSION);

        // These entries must agree with writeDevices. For example, two cores and three sources
        // give device1 to device5, where device1 and device2 are the cores and device3 to device5
        // are the sources.
        int numDevs = m_Metadata.getCores().size() + m_Metadata.getTraceSourceMetadata().size();
        if (numDevs > 0) {
            ini.appendSection(SNAPSHOT.SECTION_DEVICE_LIST);
            for (int dev=1; dev<=numDevs; ++dev) {
                ini.appendProperty("device"+dev, "device"+dev+".ini");
            }
        }

        if (!m_Metadata.getClusters().isEmpty()) {
            ini.appendSection(SNAPSHOT.SECTION_CLUSTERS);
            for (Entry<String, List<String>> cluster : m_Metadata.getClusters().entrySet()) {
                // Each cluster becomes one property listing its cores joined by commas; for
                // example, a cluster of core0 and core1 is written as core0,core1.
                ini.appendProperty(cluster.getKey(), Strings.stringify(cluster.getValue().toArray(new String[0]), ","));
            }
        }

        ini.appendSection(SNAPSHOT.SECTION_TRACE);
        ini.appendProperty(SNAPSHOT.TRACE_METADATA, Snapshot.TRACE_FILENAME);
        
        ini.write(contentFile);
    }

    private void writeTraceMetadata(File traceFile) throws IOException {
        IniFileWriter ini = new IniFileWriter();

        ini.appendComment("DS-5 trace metadata");

        addSystemMetadata(ini);

        // Maps each source name to the dump ID of the buffer that lists it. It is filled while
        // buffers are written and emitted after the core section.
        Map<String,String> sourceBufferAssocs = new LinkedHashMap<String, String>();
        
        if (!m_Metadata.getTraceDumpMetadata().isEmpty()) {
            // one or more trace dumps present, write them out

            List<String> bufferNames = new ArrayList<String>();
            // Buffer sections are named by position, buffer0 to bufferN-1, in the insertion order
            // of the dumps; the real dump ID goes into each section's name property.
            for (int i=0; i<m_Metadata.getTraceDumpMetadata().size(); ++i) bufferNames.add("buffer"+i);
            String bufferNameList = Strings.stringify(bufferNames.toArray(new String[0]), ",");
            ini.appendSection(TRACE.SECTION_TRACE_BUFFERS);
            ini.appendProperty(TRACE.TRACE_BUFFERS_BUFFERS, bufferNameList);

            int curBuffer=0;
            for (Entry<String,Map<String,String>> buffer : m_Metadata.getTraceDumpMetadata().entrySet()) {
                ini.appendSection("buffer"+curBuffer);
                ini.appendProperty(TRACE.TRACE_BUFFER_NAME, buffer.getKey());
                if (!buffer.getValue().containsKey(SnapshotMetadata.TRACE_FILE)) {
                    // Ensure that buffers having no file metadata still create the file property
                    // for the dump.
                    ini.appendProperty(TRACE.TRACE_BUFFER_FILE, buffer.getKey());
                }

                for (Entry<String, String> e : buffer.getValue().entrySet()) {
                    // Sources are excluded because they are written in the source_buffers section;
                    // name is excluded because the dump ID was already written as the name.
                    if (SnapshotMetadata.TRACE_SOURCES.equals(e.getKey())) continue; // don't put sources into .ini here
                    if (SnapshotMetadata.TRACE_NAME.equals(e.getKey())) continue;
                    ini.appendProperty(e.getKey(), e.getValue());
                }
                curBuffer++;
                
                String sources = buffer.getValue().get(SnapshotMetadata.TRACE_SOURCES);
                String bufferName = buffer.getKey();
                if (sources != null) {
                    // The list is split on a comma followed by any number of spaces, so "a, b,c"
                    // gives a, b and c. A source named in several buffers ends up mapped to the
                    // last of them.
                    for (String s : sources.split(", *")) {
                        sourceBufferAssocs.put(s, bufferName);
                    }
                }
            }
        }

        Map<String,String> coreAssocs = new LinkedHashMap<String,String>();
        // Iterates the sorted names; every stored source has non-empty metadata, so the lookup
        // never yields null. If two sources name the same core, the later name in sorted order
        // replaces the earlier one.
        for (String source : m_sourceNames) {
            Map<String, String> traceSourceMetadata = m_Metadata.getTraceSourceMetadata().get(source).metadata;
            String core = traceSourceMetadata.get("core");
            if (core != null) {
                coreAssocs.put(core, source);
            }
        }

        if (!coreAssocs.isEmpty()) {
            ini.appendSection(TRACE.SECTION_CORE_TRACE_SOURCES);
            ini.appendProperties(coreAssocs);
        }
        
        if (!sourceBufferAssocs.isEmpty()) {
            ini.appendSection(TRACE.SECTION_SOURCE_BUFFERS);
            ini.appendProperties(sourceBufferAssocs);
        }
        
        ini.write(traceFile);
    }

    /**
     * Each system section, such as timestamp, becomes its own INI section at the top of trace.ini;
     * sections with empty values are skipped.
     */
    private void addSystemMetadata(IniFileWriter ini) {
        Map<String, Map<String, String>> sysMetadata = m_Metadata.getSystemMetadata();

        for (Entry<String, Map<String, String>> section : sysMetadata.entrySet()) {
            final String sectionName = section.getKey();
            final Map<String,String> sectionValues = section.getValue();

            if (!sectionValues.isEmpty()) {
                ini.appendSection(sectionName, sectionName+" metadata");
                ini.appendProperties(sectionValues);
            }
        }
    }

    /**
     * Sorted once in the constructor; writeDevices relies on this order so that its files match
     * the device count listed in snapshot.ini.
     */
    private List<String> m_coreNames;
    private List<String> m_sourceNames;
    private void writeDevices(File path) throws IOException {
        // One counter is shared by both loops, so trace source files continue the numbering after
        // the last core file.
        int curDev=1;

        for (String core : m_coreNames) {
            SnapshotMetadata.CoreInfo coreInfo = m_Metadata.getCores().get(core);
            
            IniFileWriter ini = new IniFileWriter();
            ini.appendSection(DEVICE.SECTION_DEVICE);
            ini.appendProperty(DEVICE.DEVICE_NAME, core);
            ini.appendProperty(DEVICE.DEVICE_CLASS, "core");
            ini.appendProperty(DEVICE.DEVICE_TYPE, coreInfo.type);
            
            Map<String, String> regsSection = makeRegsSection(coreInfo.registers);
            if (!regsSection.isEmpty()) {
                ini.appendSection(DEVICE.SECTION_REGS);
                ini.appendProperties(regsSection);
            }
            
            // Dump sections restart at dump1 in every core file and follow the order in which the
            // regions were added.
            int dumpID=1;
            for (SnapshotMetadata.MemoryRegion memRegion : coreInfo.memoryRegions) {
                ini.appendSection("dump"+dumpID);
                // An empty prefix means no space property. A size of -1, as set by the
                // four-argument addCoreMemoryRegion, leaves out the length property.
                if (!"".equals(memRegion.prefix)) {
                    ini.appendProperty("space", memRegion.prefix);
                }
                ini.appendProperty("address", HexNumberHelper.longToHexString(memRegion.address, 8));
                if (memRegion.size != -1) {
                    ini.appendProperty("length", HexNumberHelper.longToHexString(memRegion.size, 0));
                }
                ini.appendProperty("file", memRegion.path);
                dumpID++;
            }
            
            File devFile = new File(path, "device"+curDev+".ini");
            ini.write(devFile);
            curDev++;
        }
        
        for (String source : m_sourceNames) {
            SnapshotMetadata.DeviceInfo traceSourceMetadata = m_Metadata.getTraceSourceMetadata().get(source);
            
            IniFileWriter ini = new IniFileWriter();
            ini.appendSection(DEVICE.SECTION_DEVICE);
            ini.appendProperty(DEVICE.DEVICE_NAME, source);
            ini.appendProperty(DEVICE.DEVICE_CLASS, "trace_source");
            // The format key becomes the device type. Format, stream and core are then skipped so
            // they are not repeated as plain properties; core appears instead in trace.ini.
            ini.appendProperty(DEVICE.DEVICE_TYPE, traceSourceMetadata.metadata.get(SnapshotMetadata.TRACE_FORMAT));
            for (Entry<String, String> e : traceSourceMetadata.metadata.entrySet()) {
                if (SnapshotMetadata.TRACE_FORMAT.equals(e.getKey())) continue;
                if ("stream".equals(e.getKey())) continue;
                if ("core".equals(e.getKey())) continue;
                ini.appendProperty(e.getKey(), e.getValue());
            }
            
            Map<String, String> regsSection = makeRegsSection(traceSourceMetadata.registers);
            if (!regsSection.isEmpty()) {
                ini.appendSection(DEVICE.SECTION_REGS);
                ini.appendProperties(regsSection);
            }
            
            File devFile = new File(path, "device"+curDev+".ini");
            ini.write(devFile);
            curDev++;
        }
    }
    
    /**
     * Builds property names that carry the register ID and width only when they differ from the
     * defaults of -1 and 32 bits. For example, R0 with id 26 and size 64 gives
     * R0(id:0x1A,size:64), id 5 with size 32 gives R0(id:0x5), and id -1 with size 32 gives plain
     * R0. Registers with the same resulting name collapse into one entry holding the last value.
     */
    private Map<String, String> makeRegsSection(List<RegisterValue> registers) {
        Map<String,String> regsSection = new LinkedHashMap<String, String>();
        for (RegisterValue rv : registers) {
            StringBuilder regName = new StringBuilder();
            regName.append(rv.name);
            if (rv.id != -1 || rv.size != 32) regName.append('(');
            if (rv.id != -1) {
                regName.append("id:0x");
                regName.append(Integer.toHexString(rv.id).toUpperCase());
            }
            if (rv.size != 32) {
                if (rv.id != -1) regName.append(',');
                regName.append("size:");
                regName.append(rv.size);
            }
            if (rv.id != -1 || rv.size != 32) regName.append(')');

            regsSection.put(regName.toString(), regValueToHex(rv.size, rv.value));
        }

        return regsSection;
    }

    /**
     * Convert a register value to hex. Registers <= 32 bits use the first word,
     * registers <= 64 bits combine the first two words. Larger registers are given
     * as the hex digits of each 32-bit word with a leading 0x, from most significant
     * word to least.
     */
    private String regValueToHex(int bits, int[] vals) {
        if (bits <= 32) {
            return HexNumberHelper.toHexString(vals[0]);
        }

        if (bits <= 64) {
            // vals[0] is the low word and vals[1] the high word. Masking with 0xffffffffL stops
            // sign extension, so {0xFFFFFFFF, 1} gives 0x1FFFFFFFF instead of a value with every
            // high bit set.
            return HexNumberHelper.toHexString((vals[0] & 0xffffffffL) | (vals[1] & 0xffffffffL) << 32);
        }

        String hexVals[] = new String[vals.length];
        
        for (int i = 0; i < vals.length; ++i) {
            // Strips the leading 0x from each word's hex text so that the words can be joined
            // under a single prefix.
            hexVals[i] = HexNumberHelper.toHexString(vals[i]).substring(2);
        }
        
        StringBuilder rv = new StringBuilder();
        rv.append("0x");
        
        // Walks from the last word to the first, treating the highest index as most significant:
        // words {1, 2, 3} give 0x followed by the digits of 3, then 2, then 1.
        for (int i = hexVals.length-1; i >= 0; --i) {
            rv.append(hexVals[i]);
        }

        return rv.toString();
    }

    private void writeReadMe(File file) throws IOException {
        // Closing in finally releases the file even when the write throws. FileWriter uses the
        // platform default character encoding.
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(Messages.TRACE_DUMP_READ_ME.getLocalisedValue());
        } finally {
            writer.close();
        }
    }
}
