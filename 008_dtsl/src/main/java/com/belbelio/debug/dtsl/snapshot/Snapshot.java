/*
 * Holds the file names, section names and property keys that SnapshotWriter uses to lay out a
 * snapshot directory, grouped by the file they appear in. Its write methods are the entry points
 * that hand a SnapshotMetadata to SnapshotWriter.
 */
package com.belbelio.debug.dtsl.snapshot;

import com.belbelio.debug.dtsl.DTSLException;

import java.io.File;

/**
 * Names used in snapshot metadata.
 */
public class Snapshot {
    /**
     * Each of these files is created directly inside the directory passed to write.
     */
    public static final String SNAPSHOT_FILENAME = "snapshot.ini";
    public static final String TRACE_FILENAME = "trace.ini";
    public static final String README_FILENAME = "README.txt";

    // "top level" snapshot file names
    public static class SNAPSHOT {
        public static final String SECTION_SNAPSHOT = "snapshot";
        public static final String SNAPSHOT_VERSION_TAG = "version";
        public static final String SNAPSHOT_VERSION = "1.0";
        public static final String SECTION_DEVICE_LIST = "device_list";
        public static final String SECTION_CLUSTERS = "clusters";
        public static final String SECTION_TRACE = "trace";
        public static final String TRACE_METADATA = "metadata";
    };

    // trace metadata file
    public static class TRACE {
        public static final String SECTION_TRACE_BUFFERS = "trace_buffers";
        public static final String TRACE_BUFFERS_BUFFERS = "buffers";
        /**
         * Aliased to the SnapshotMetadata keys so that the name and file keys the writer emits for
         * a buffer are the same keys it filters out of, or checks for in, the dump metadata.
         */
        public static final String TRACE_BUFFER_NAME = SnapshotMetadata.TRACE_NAME;
        public static final String TRACE_BUFFER_FILE = SnapshotMetadata.TRACE_FILE;

        public static final String SECTION_CORE_TRACE_SOURCES = "core_trace_sources";
        public static final String SECTION_SOURCE_BUFFERS = "source_buffers";
    };

    // device sections
    public static class DEVICE {
        public static final String SECTION_DEVICE = "device";
        public static final String DEVICE_NAME = "name";
        public static final String DEVICE_CLASS = "class";
        public static final String DEVICE_TYPE = "type";
        public static final String SECTION_REGS = "regs";
    };

    /**
     * Creates the directory if it is missing and writes all snapshot files, failing with
     * DTSLException if the path is not a writable directory or any write fails.
     */
    public static void write(SnapshotMetadata metadata, File path) throws DTSLException {
        SnapshotWriter.write(metadata, path);
    }
    public static void write(SnapshotMetadata metadata, String path) throws DTSLException {
        write(metadata, new File(path));
    }
}
