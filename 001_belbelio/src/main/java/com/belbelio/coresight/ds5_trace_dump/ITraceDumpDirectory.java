package com.belbelio.coresight.ds5_trace_dump;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A trace dump directory: contents.ini, the trace metadata file and the trace buffer files it
 * names.
 */
public interface ITraceDumpDirectory {

	/**
	 * @return a wrapper for each trace stream of a kind that can be wrapped
	 */
	List<@NonNull ITraceSourceStreamWrapper> getAllTraceSourceStreamWrappers();

	List<@NonNull ITraceSourceStreamWrapper> getAllTraceSourceStreamWrappers(Predicate<@NonNull ITraceSourceStreamWrapper> filter);

	/**
	 * @return the property of contents.ini, or null if the section or key is absent
	 */
	String getContentsIniProperty(String sectionName, String keyName);

	File getDirectory();

	/**
	 * @return the property of the trace metadata file, or null if the section or key is absent
	 */
	String getMetadataProperty(String sectionName, String keyName);

	/**
	 * @return the trace streams by source name
	 */
	Map<String, ? extends ITraceDumpTraceStream> getTraceStreams();
}
