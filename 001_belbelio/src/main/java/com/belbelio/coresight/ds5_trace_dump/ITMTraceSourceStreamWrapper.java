package com.belbelio.coresight.ds5_trace_dump;

/**
 * Wraps a trace dump stream whose source format is ITM.
 */
public class ITMTraceSourceStreamWrapper implements ITraceSourceStreamWrapper {
	private static final String FORMAT = "ITM"; //$NON-NLS-1$

	private final ITraceDumpTraceStream traceStream;

	private ITMTraceSourceStreamWrapper(ITraceDumpTraceStream traceStream) {
		this.traceStream = traceStream;
	}

	/**
	 * @return a wrapper, or null if the stream is not ITM trace
	 */
	public static ITMTraceSourceStreamWrapper tryCreateITMTraceStream(ITraceDumpTraceStream traceStream) {
		return FORMAT.equalsIgnoreCase(traceStream.getSourceFormat()) ? new ITMTraceSourceStreamWrapper(traceStream) : null;
	}

	@Override
	public ITraceDumpTraceStream getTraceStream() {
		return traceStream;
	}
}
