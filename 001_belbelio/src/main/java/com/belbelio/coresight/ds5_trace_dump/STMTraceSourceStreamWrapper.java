package com.belbelio.coresight.ds5_trace_dump;

/**
 * Wraps a trace dump stream whose source format is STM.
 */
public class STMTraceSourceStreamWrapper implements ITraceSourceStreamWrapper {
	private static final String FORMAT = "STM"; //$NON-NLS-1$

	private final ITraceDumpTraceStream traceStream;

	private STMTraceSourceStreamWrapper(ITraceDumpTraceStream traceStream) {
		this.traceStream = traceStream;
	}

	/**
	 * @return a wrapper, or null if the stream is not STM trace
	 */
	public static STMTraceSourceStreamWrapper tryCreateSTMTraceStream(ITraceDumpTraceStream traceStream) {
		return FORMAT.equalsIgnoreCase(traceStream.getSourceFormat()) ? new STMTraceSourceStreamWrapper(traceStream) : null;
	}

	@Override
	public ITraceDumpTraceStream getTraceStream() {
		return traceStream;
	}
}
