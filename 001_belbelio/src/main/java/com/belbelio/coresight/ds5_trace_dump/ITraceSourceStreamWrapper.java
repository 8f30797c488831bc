package com.belbelio.coresight.ds5_trace_dump;

/**
 * A trace stream of a dump directory recognised as a known kind of trace source.
 */
public interface ITraceSourceStreamWrapper {

	ITraceDumpTraceStream getTraceStream();
}
