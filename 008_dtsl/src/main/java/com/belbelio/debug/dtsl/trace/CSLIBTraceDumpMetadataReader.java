/*
 * Loads a CoreSight trace dump back into a SnapshotMetadata model in three passes that share the
 * instance fields. parseContents reads the trace section of the contents file to find the trace
 * metadata file and the bufferN entries that name dump files. parseTraceMetadata then sorts each
 * section of that file into trace source, trace dump or system metadata. resolveTraceSources
 * finally rewrites each dump's sources list from section names into source names. Each static read
 * builds a new reader instance, so the per-read maps are never shared between calls.
 */
package com.belbelio.debug.dtsl.trace;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.snapshot.SnapshotMetadata;
import com.belbelio.ini.IniFile;
import com.belbelio.ini.IniFileParser;
import com.belbelio.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides methods to read an existing CoreSight LIB metadata card and return a metadata model.
 */
class CSLIBTraceDumpMetadataReader {

    /**
     * Read a CSLIB metadata card into a metadata model.
     * @param file a metadata file or top level metadata container directory
     * @return the equivalent metadata model
     * @throws DTSLException
     */
    static SnapshotMetadata read(File file) throws DTSLException {
        // A regular file is taken as the contents file itself and is read relative to its parent
        // directory. Anything else, including a path that does not exist, is treated as the dump
        // directory holding contents.ini, and a missing directory then fails in the instance read.
        if (file.isFile()) {
            return read(file.getAbsoluteFile().getParentFile(), file.getName());
        }
        return read(file, CSLIBTraceDumpMetadata.CONTENTS_FILENAME);
    }

    static SnapshotMetadata read(File dir, String contentName) throws DTSLException {
        CSLIBTraceDumpMetadataReader loader = new CSLIBTraceDumpMetadataReader(dir);
        return loader.read(contentName);
    }

    private CSLIBTraceDumpMetadataReader(File dir)
    {
        m_Dir = dir;
    }

    private SnapshotMetadata read(String contentName) throws DTSLException
    {
        // All per-read state is reset here because the later passes depend on it; m_MetadataFile
        // stays null unless the contents file names a metadata file.
        m_Metadata = new SnapshotMetadata();
        m_MetadataFile = null;
        m_BufferIndex = new LinkedHashMap<>();
        m_TraceSourceNames = new HashMap<>();

        if(!m_Dir.exists()) {
            throw new DTSLException(Messages.FAILED_TO_READ_METADATA_NOT_EXIST.format(m_Dir.getAbsolutePath()));
        }

        File contentFile = new File(m_Dir, contentName);
        try {
            parseContents(contentFile);
        } catch (IOException e) {
            throw new DTSLException(Messages.FAILED_TO_READ_METADATA_CONTENTS.format(contentFile.getAbsolutePath()),e);
        }

        try {
            // With no metadata property in the trace section, no sources or dumps are read. The
            // catch can use m_MetadataFile because it is non-null whenever parsing was attempted.
            if (m_MetadataFile != null) {
                parseTraceMetadata(m_MetadataFile);
            }
        } catch (IOException e) {
            throw new DTSLException(Messages.FAILED_TO_READ_METADATA_TRACE.format(m_MetadataFile.getAbsolutePath()),e);
        }

        // This must run last, after every trace_N section has registered its source name in
        // m_TraceSourceNames.
        resolveTraceSources();
        return m_Metadata;
    }

    private void parseContents(File contentsFile) throws IOException, DTSLException {
        IniFile ini = IniFileParser.parse(contentsFile);

        IniFile.Section section = ini.section(CSLIBTraceDumpMetadata.TRACE_SECTION);
        if (section != null) {
            String metadataFilename = section.property(CSLIBTraceDumpMetadata.TRACE_METADATA);
            if (metadataFilename != null) {
                m_MetadataFile = new File(m_Dir, metadataFilename);
            }
            for (String key : section.keys()) {
                // Only keys that are exactly "buffer" followed by digits, such as buffer0 or
                // buffer12, are indexed. The value is the dump file path, which is used later as
                // both the dump key and its file property.
                if (key.matches("buffer\\d+")) //$NON-NLS-1$
                {
                    m_BufferIndex.put(key, section.property(key));
                }
            }
        }
    }

    private void parseTraceMetadata(File metadataFile) throws IOException , DTSLException {
        IniFile ini = IniFileParser.parse(metadataFile);

        for (IniFile.Section section : ini.sections()) {
            String sectionName = section.name();
            // Sections named trace_ followed only by digits, such as trace_3, describe trace
            // sources.
            if (sectionName.matches("^trace_\\d+$"))//$NON-NLS-1$
            {
                String sourceName = section.property("name"); //$NON-NLS-1$
                if (sourceName == null) {
                    //if not name, use section name
                    sourceName = sectionName;
                }
                Map<String, String> sourceMetaData = new LinkedHashMap<>();
                // This drops the six-character "trace_" prefix, so section trace_3 gives stream ID
                // "3"; a stream key in the section itself would overwrite this value on the next
                // line.
                String streamID = sectionName.substring(6);
                sourceMetaData.put("stream", streamID);//$NON-NLS-1$
                section.keys().forEach(k -> sourceMetaData.put(k, section.property(k)));
                sourceMetaData.remove("name");//$NON-NLS-1$ //remove name as it is published as the key property

                m_Metadata.addTraceSourceMetadata(sourceName, sourceMetaData, Collections.emptyList()); //note no registers in this data set

                // Mapping the section name to the source name lets resolveTraceSources translate
                // dump sources lists that refer to entries such as trace_3.
                m_TraceSourceNames.put(sectionName,sourceName);
            } else if (sectionName.matches("buffer\\d+")) {//$NON-NLS-1$
                // A buffer section that the contents file does not list is ignored, because its
                // dump path is unknown.
                String bufferPath = m_BufferIndex.get(sectionName);
                if (bufferPath != null) {
                    Map<String, String> bufferData = new LinkedHashMap<>();
                    section.keys().forEach(k -> bufferData.put(k, section.property(k)));
                    if (bufferData.containsKey(CSLIBTraceDumpMetadata.TRACE_COMPONENT)) {
                        //copy component name - this is the successor to the 'name' property.
                        bufferData.put("name",bufferData.get(CSLIBTraceDumpMetadata.TRACE_COMPONENT));//$NON-NLS-1$
                    }
                    // The file property is set last and taken from the contents entry, so it
                    // replaces any file key that the section carried.
                    bufferData.put("file", bufferPath); //$NON-NLS-1$
                    m_Metadata.addTraceDumpMetadata(bufferPath, bufferData);
                }
            } else {
                // Any other section, such as a device section, becomes system metadata under its
                // own name.
                Map<String, String> bufferData = new LinkedHashMap<>();
                section.keys().forEach(k -> bufferData.put(k, section.property(k)));
                m_Metadata.addSystemMetadata(sectionName, bufferData);
            }
        }
    }

    private void resolveTraceSources() {
        //loop over all trace dumps to correct the source list into use ful names
        for (Map.Entry<String, Map<String, String>> dump : m_Metadata.getTraceDumpMetadata().entrySet()) {
            Map<String, String> dumpMetadata = dump.getValue();
            String sourceList = dumpMetadata.get(CSLIBTraceDumpMetadata.TRACE_SOURCES);
            if (sourceList != null) {
                // Example: with trace_1 named ETM0 and trace_2 named ETM1, the list
                // "trace_1,trace_2,trace_9" becomes "ETM0,ETM1", and trace_9 is dropped because no
                // section registered it.
                String[] sources = sourceList.split(",");//$NON-NLS-1$
                List<String> sourceNames = new ArrayList<>();
                for(String srcID : sources) {
                    String sourceName = m_TraceSourceNames.get(srcID);
                    if(sourceName != null) {
                        sourceNames.add(sourceName);
                    }
                }
                // If none of the IDs resolve, the property is removed rather than left holding
                // section names.
                if(!sourceNames.isEmpty()) {
                    String newSourceList = Strings.stringify(sourceNames.toArray(),",");//$NON-NLS-1$
                    dumpMetadata.put(CSLIBTraceDumpMetadata.TRACE_SOURCES, newSourceList);
                } else {
                    //remove - no usable sources
                    dumpMetadata.remove(CSLIBTraceDumpMetadata.TRACE_SOURCES);
                }
            }
        }
    }

    /**
     * m_Dir is the directory against which the contents and metadata file names are resolved.
     */
    File m_Dir;
    File m_MetadataFile;
    /**
     * m_BufferIndex maps bufferN keys from the contents file to dump file paths, in file order.
     */
    Map<String,String> m_BufferIndex;
    /**
     * m_TraceSourceNames maps trace_N section names to published source names.
     */
    Map<String, String> m_TraceSourceNames;
    SnapshotMetadata m_Metadata;
}
