/*
 * Exports a SnapshotMetadata model as a CoreSight trace dump of three files in one directory: a
 * contents file, a trace metadata file and a read-me. buildBufferIndex first numbers every trace
 * dump as buffer0, buffer1 and so on. That single index is shared by writeContents, which lists
 * each buffer's file, and by addTraceDumpMetadata, which writes one section per buffer, so the two
 * files agree. The metadata file holds system sections, then trace_N source sections sorted by
 * stream ID, then buffer sections, then device sections. Source names inside dump metadata are
 * written as trace_N section names, the form the reader maps back to names.
 */
package com.belbelio.debug.dtsl.trace;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;
import com.belbelio.debug.dtsl.snapshot.SnapshotMetadata;
import com.belbelio.debug.dtsl.snapshot.SnapshotMetadata.DeviceInfo;
import com.belbelio.ini.IniFileWriter;
import com.belbelio.io.Files;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Strings;
import com.belbelio.util.Tuple;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Provides methods to write a metadata model in the form of an CoreSight LIB metadata card.
 */
class CSLIBTraceDumpMetadataWriter
{

    /**
     * Write a metadata model into a CSLIB metadata file set.
     *
     * @param metaData the metadata model
     * @param dir a target directory for a CSLIB metadata structure
     * @throws DTSLException
     */
    static void write(SnapshotMetadata metaData, File dir) throws DTSLException {
        CSLIBTraceDumpMetadataWriter writer = new CSLIBTraceDumpMetadataWriter(metaData);
        writer.write(dir);
    }

    private CSLIBTraceDumpMetadataWriter(SnapshotMetadata metaData)
    {
        m_Metadata = metaData;
    }

    /**
     * The directory is created if it is missing and must then be a writable directory. Each of
     * these checks throws a DTSLException before any file is written.
     */
    private void write(File dir) throws DTSLException {
        try {
            if(!dir.exists()) {
                Files.mkdirs(dir);
            }
        } catch (IOException e) {
            throw new DTSLException(Messages.FAILED_TO_WRITE_METADATA.format(dir, e.getLocalizedMessage()),e);
        }
        if (!dir.isDirectory())
        {
            throw new DTSLException(
                    Messages.FAILED_TO_WRITE_METADATA_NOT_DIR.format(dir));
        }

        if (!dir.canWrite())
        {
            throw new DTSLException(
                    Messages.FAILED_TO_WRITE_METADATA_NOT_WRITABLE.format(dir));
        }

        // This must come before writeContents and writeTraceMetadata, because both read
        // m_BufferIndex.
        buildBufferIndex();
        try {
            //write top level contents.
            writeContents(new File(dir, CSLIBTraceDumpMetadata.CONTENTS_FILENAME));
            // The contents file names the metadata file by the TRACE_FILENAME constant, so the
            // metadata must be written under that same name in the same directory.
            writeTraceMetadata(new File(dir, CSLIBTraceDumpMetadata.TRACE_FILENAME));
            writeReadMe(new File(dir, CSLIBTraceDumpMetadata.README_FILENAME));
        } catch (IOException e) {
            throw new DTSLException(Messages.FAILED_TO_WRITE_METADATA.format(dir, e.getLocalizedMessage()),e);
        }
    }

    private void writeReadMe(File file) throws IOException
    {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(Messages.TRACE_DUMP_READ_ME.getLocalisedValue());
        }
    }


    /**
     * Numbering follows the iteration order of the dump map, so the third dump becomes buffer2.
     * The tuple pairs the dump's key in the model with its file property, and that property is
     * null if the dump has no file entry.
     */
    void buildBufferIndex() {
        m_BufferIndex = new LinkedHashMap<>();
        int iBuffer = 0;
        for(Map.Entry<String, Map<String, String>> dumpData : m_Metadata.getTraceDumpMetadata().entrySet())
        {
            String dumpPath = dumpData.getValue().get("file");//$NON-NLS-1$
            m_BufferIndex.put("buffer" + iBuffer, Tuple.getInstance(dumpData.getKey(),dumpPath));//$NON-NLS-1$
            ++iBuffer;
        }
    }

    private void writeContents(File contentFile) throws IOException
    {
        IniFileWriter ini = new IniFileWriter();
        ini.appendComment("CoreSight trace dump");//$NON-NLS-1$
        ini.appendSection(CSLIBTraceDumpMetadata.TRACE_SECTION);
        // The metadata property is written before the buffer entries, and the reader uses it to
        // locate trace.ini.
        ini.appendProperty(CSLIBTraceDumpMetadata.TRACE_METADATA,CSLIBTraceDumpMetadata.TRACE_FILENAME);
        //write the buffer properties in one go as the bufferIndex is in the required order.
        m_BufferIndex.forEach((k,v) -> ini.appendProperty(k, v.tb));
        ini.write(contentFile);
    }

    private void writeTraceMetadata(File traceFile) throws IOException
    {
        IniFileWriter ini = new IniFileWriter();
        ini.appendComment("CoreSight trace metadata");//$NON-NLS-1$
        // The order of these calls sets the order of the sections in the output file.
        addSystemMetadata(ini);
        addTraceSourceMetadata(ini);
        addTraceDumpMetadata(m_BufferIndex, ini);
        addTraceDeviceMetadata(ini);
        ini.write(traceFile);
    }

    private void addSystemMetadata(IniFileWriter ini)
    {
        Map<String, Map<String,String>> sysMetadata = m_Metadata.getSystemMetadata();
        for(Map.Entry<String, Map<String,String>> section : sysMetadata.entrySet())
        {
            String sectionName = section.getKey();
            // The model key is used unchanged as the section name, so the reader's fallback for
            // section names that match no pattern puts these sections back into system metadata.
            ini.appendSection(sectionName, sectionName + " metadata");//$NON-NLS-1$
            ini.appendProperties(section.getValue());
        }
    }

    private void addTraceSourceMetadata(IniFileWriter ini)
    {
        Map<String,DeviceInfo> traceSourceMetadata = m_Metadata.getTraceSourceMetadata();
        if(!traceSourceMetadata.isEmpty())
        {
            //sort by streamID for nicer ordering
            List<Entry<String,DeviceInfo>> sources = sortedByStreamID(traceSourceMetadata);

            for(Map.Entry<String,DeviceInfo> srcData : sources)
            {
                // The section name is rebuilt from the stream property, so stream 3 gives trace_3
                // to match the reader's pattern. The source's key in the model is written
                // separately as the name property.
                String sourceID = "trace_" + srcData.getValue().metadata.get("stream");//$NON-NLS-1$
                String sourceComment = "Trace source " + srcData.getKey();//$NON-NLS-1$
                ini.appendSection(sourceID,sourceComment);
                ini.appendProperty("name", srcData.getKey());//$NON-NLS-1$
                for(Map.Entry<String, String> i : srcData.getValue().metadata.entrySet())
                {
                    // The stream entry is skipped because the section name already carries it.
                    if(!i.getKey().equals("stream"))//$NON-NLS-1$
                        ini.appendProperty(i.getKey(), i.getValue());
                }
                // Registers follow the metadata as NAME(0xID) properties; the reader copies them
                // back only as ordinary metadata keys and gives sources an empty register list.
                for(RegisterValue rv : srcData.getValue().registers ) {
                    ini.appendProperty(makeRegisterName(rv),makeRegisterValue(rv));
                }
            }
        }
    }

    private String makeRegisterName(RegisterValue rv)
    {
        StringBuilder regName = new StringBuilder();
        regName.append(rv.name);
        regName.append("(0x");//$NON-NLS-1$
        // Example: a register named TRCCONFIGR with id 16 gives "TRCCONFIGR(0x10)", with the hex
        // digits in upper case.
        regName.append(Integer.toHexString(rv.id).toUpperCase());
        regName.append(')');
        return regName.toString();
    }

    private String makeRegisterValue(RegisterValue rv)
    {

        // The size is compared against 32 and 64 to choose the layout of value: one word, two
        // words, or more words with value[0] as the least significant.
        if( rv.size <= 32)
        {
            return HexNumberHelper.toHexString(rv.value[0]);
        }
        else if(rv.size <= 64)
        {
            // Each word is masked to 32 bits so that a negative int is not sign-extended. Example:
            // value[0]=0x89ABCDEF and value[1]=0x01234567 combine to 0x0123456789ABCDEF.
            return HexNumberHelper.toHexString((((long)rv.value[0]) & 0xFFFFFFFFl) | ((((long)rv.value[1]) & 0xFFFFFFFFl) << 32));
        }
        else
        {
            //think that value[0] is the least significant 32 bit.
            String[] hexVals = new String[rv.value.length];
            for( int i = 0; i < rv.value.length; ++i)
            {
                // substring(2) removes the first two characters of each word's text; the single
                // "0x" appended below stands in front of the joined result.
                hexVals[i] = HexNumberHelper.toHexString(rv.value[i]).substring(2);
            }

            StringBuilder valStr = new StringBuilder();
            valStr.append("0x");//$NON-NLS-1$
            // Words are appended from the highest index down, so the most significant word comes
            // first.
            for(int i = hexVals.length-1; i >= 0; --i)
            {
                valStr.append(hexVals[i]);
            }

            return valStr.toString();
        }
    }

    /**
     * The entries are copied into a list and sorted by numeric stream ID, so stream 10 follows
     * stream 2 instead of preceding it as it would in text order.
     */
    private List<Entry<String,DeviceInfo>> sortedByStreamID(
            Map<String, DeviceInfo> traceSourceMetadata) {
        List<Entry<String,DeviceInfo>> sources = new ArrayList<>(traceSourceMetadata.entrySet());
        Collections.sort(sources, new Comparator<Map.Entry<String,DeviceInfo>>() {

            @Override
            public int compare(Entry<String, DeviceInfo> o1,
                    Entry<String, DeviceInfo> o2) {
                int id1 = Integer.parseInt(o1.getValue().metadata.get("stream"));//$NON-NLS-1$
                int id2 = Integer.parseInt(o2.getValue().metadata.get("stream"));//$NON-NLS-1$
                return id1 - id2;
            }
        });
        return sources;
    }

    /**
     * The loop walks the buffer index instead of the model, so sections come out as buffer0,
     * buffer1 and so on, in the same order as the contents file. The first tuple element looks up
     * each dump's metadata.
     */
    private void addTraceDumpMetadata(Map<String,Tuple<String, String>> bufferMap, IniFileWriter ini)
    {
        Map<String,Map<String,String>> traceDumpMetadata = m_Metadata.getTraceDumpMetadata();

        for( Map.Entry<String,Tuple<String, String>> buffer : bufferMap.entrySet()) {
            Map<String, String> iniData = new LinkedHashMap<>();
            traceDumpMetadata.get(buffer.getValue().ta).forEach( (key,value) -> {
                switch(key) {
                // The model's name property is written as component, the key that the reader
                // copies back into name.
                case "name"://$NON-NLS-1$
                    iniData.put(CSLIBTraceDumpMetadata.TRACE_COMPONENT, value);
                    break;
                case "file"://$NON-NLS-1$ the file is not needed as it is implied by INI structure
                    break;
                case "sources"://$NON-NLS-1$
                    // Source names are converted to trace_N section names by getSourceStreamIDs.
                    iniData.put(key, getSourceStreamIDs(value));
                    break;
                default://general metadata key value pair
                    iniData.put(key, value);
                    break;
                }
            });

            String dumpID = buffer.getKey();
            // The section comment shows the dump's file path taken from the index.
            String dumpComment = "Trace data file " + buffer.getValue().tb;//$NON-NLS-1$
            ini.appendSection(dumpID, dumpComment);
            ini.appendProperties(iniData);
        }
    }

    /**
     * Device sections are named by the lower-cased model key, so TPIU becomes tpiu, and the
     * original key is kept as the name property. On reading, a section whose name matches neither
     * trace_N nor bufferN is placed in system metadata.
     */
    private void addTraceDeviceMetadata(IniFileWriter ini)
    {
        Map<String,DeviceInfo> traceSourceMetadata = m_Metadata.getTraceDeviceMetadata();
        if(!traceSourceMetadata.isEmpty())
        {
            for(Map.Entry<String,DeviceInfo> srcData : traceSourceMetadata.entrySet())
            {
                String name = srcData.getKey().toLowerCase();
                String comment = "Trace device " + srcData.getKey();//$NON-NLS-1$
                ini.appendSection(name,comment);
                ini.appendProperty("name", srcData.getKey());//$NON-NLS-1$
                for(Map.Entry<String, String> i : srcData.getValue().metadata.entrySet())
                {
                        ini.appendProperty(i.getKey(), i.getValue());
                }
                for(RegisterValue rv : srcData.getValue().registers ) {
                    ini.appendProperty(makeRegisterName(rv),makeRegisterValue(rv));
                }
            }
        }
    }

    private String getSourceStreamIDs(String value) {
        List<String> streamIDs = new ArrayList<>();
        String[] sources = value.split(",");//$NON-NLS-1$
        for(String source : sources){
            // A name with no matching trace source, or a source with no stream property, is
            // skipped. Example: "ETM0,ETM9" with ETM0 on stream 3 yields only trace_3.
            DeviceInfo srcMetadata = m_Metadata.getTraceSourceMetadata().get(source);
            if(srcMetadata != null)
            {
                String streamID = srcMetadata.metadata.get("stream");//$NON-NLS-1$
                if(streamID != null){
                    streamIDs.add("trace_" + streamID);//$NON-NLS-1$
                }
            }
        }
        return Strings.stringify(streamIDs.toArray(), ",");//$NON-NLS-1$
    }

    /**
     * m_Metadata is the model being exported, and this class only reads from it.
     */
    private final SnapshotMetadata m_Metadata;
    /**
     * m_BufferIndex is filled by buildBufferIndex and maps each bufferN key to the tuple that
     * pairs the dump's model key with its file path.
     */
    Map<String,Tuple<String, String>> m_BufferIndex;
}
