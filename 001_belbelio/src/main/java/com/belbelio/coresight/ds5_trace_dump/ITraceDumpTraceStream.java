package com.belbelio.coresight.ds5_trace_dump;

import java.io.File;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The trace of one source in a trace dump directory, possibly split over several files.
 */
public interface ITraceDumpTraceStream {

	List<@NonNull File> getPrimaryStreamFiles();

	/**
	 * @return the data trace files (named _DATA_n) of the source
	 */
	@NonNull List<@NonNull File> getSecondaryStreamFiles();

	/**
	 * @return the core the source traces, or null if the metadata names none
	 */
	@Nullable String getSourceCore();

	@NonNull String getSourceFormat();

	@NonNull String getStreamName();

	@NonNull ITraceDumpDirectory getTraceDumpDirectory();
}
