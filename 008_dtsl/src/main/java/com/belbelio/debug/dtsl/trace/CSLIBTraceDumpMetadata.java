package com.belbelio.debug.dtsl.trace;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.snapshot.SnapshotMetadata;

import java.io.File;

/**
 * Reads and writes a CoreSight LIB trace dump metadata.
 * This is a specialised form of {@link com.belbelio.debug.dtsl.snapshot.SnapshotMetadata DTSL Snapshot Metadata}.
 */
public class CSLIBTraceDumpMetadata
{
    /**
     * The filename used for the top level contents file in CoreSight trace dumps.
     */
    public static final String CONTENTS_FILENAME = "contents.ini"; //$NON-NLS-1$

    /**
     * The filename used for the trace metadata file in CoreSight trace dumps.
     */
    public static final String TRACE_FILENAME = "trace.ini"; //$NON-NLS-1$

    /**
     * The filename used for the read me file in CoreSight trace dumps.
     */
    public static final String README_FILENAME = "README.txt"; //$NON-NLS-1$

    /**
     * The section name containing the metadata.
     */
    public static final String TRACE_SECTION = "trace"; //$NON-NLS-1$

    /**
     * The metadata property within the metadata
     * section.
     */
    public static final String TRACE_METADATA = "metadata"; //$NON-NLS-1$

    /**
     * The metadata format property within the metadata
     * section.
     */
    public static final String TRACE_FORMAT = "format"; //$NON-NLS-1$

    /**
     * The metadata device component property.
     */
    public static final String TRACE_COMPONENT = "component"; //$NON-NLS-1$

    /**
     * The metadata sources property which lists
     * the trace source section suffixes which
     * are part of this trace data set.
     */
    public static final String TRACE_SOURCES = "sources"; //$NON-NLS-1$


    // ------------------------- Static Interface ------------------------------------------------

    /**
     * Write the specified metadata object in the form of a CoreSight trace metadata at the specified
     * directory location.
     * @param metaData the metadata model to export
     * @param dir the target directory
     * @throws DTSLException
     */
    public static void write(SnapshotMetadata metaData, File dir) throws DTSLException
    {
        // Delegates to the writer. It creates a missing directory and then writes contents.ini,
        // trace.ini and README.txt. Any I/O failure is reported as a DTSLException.
        CSLIBTraceDumpMetadataWriter.write(metaData, dir);
    }


    /**
     * Write the specified metadata object in the form of a CoreSight trace metadata at the specified
     * directory location.
     * @param metaData the metadata model to export
     * @param path the target directory path
     * @throws DTSLException
     */
    public static void write(SnapshotMetadata metaData, String path) throws DTSLException
    {
        // The string names the target directory, not a file inside it.
        write(metaData, new File(path));
    }


    /**
     * Read a CoreSight metadata interface and return a model of the metadata
     * @param file the top level CoreSight trace metadata or file in the directory
     * @return the trace metadata model
     * @throws DTSLException
     */
    public static SnapshotMetadata read(File file) throws DTSLException
    {
        // A regular file is read as the contents file itself. Any other path is treated as a
        // directory and read through its contents.ini.
        return CSLIBTraceDumpMetadataReader.read(file);
    }


    /**
     * Read a CoreSight metadata interface and return a model of the metadata
     * @param path the top level CoreSight trace metadata or file in the directory
     * @return the trace metadata model
     * @throws DTSLException
     */
    public static SnapshotMetadata read(String path) throws DTSLException
    {
        // A relative path is resolved against the process working directory, as java.io.File does.
        return read(new File(path));
    }

}
