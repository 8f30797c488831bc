package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * Components model implementation of the Live Stored Streaming Trace Capture
 * Component
 */
public class ModelLiveStoredStreamingTraceCapture extends LiveStoredStreamingTraceCapture {

	private final ModelStreamingTraceCapture streamingTrace;

	/*
	 * Construct the Live Stored Streaming component for a model. This must be
	 * separate from the stored streaming component that the model uses
	 * internally so that the public interfaces can differentiate live and
	 * stored capture.
	 */
	public ModelLiveStoredStreamingTraceCapture(IConfiguration configuration,
			ModelStreamingTraceCapture streamingTrace, String name)
			throws DTSLException {
		super(configuration, streamingTrace, name);
		this.streamingTrace = streamingTrace;
	}

	@Override
	public long setMaxCaptureSize(long maxCaptureSize) throws DTSLException {
		// The size the superclass settles on is what gets forwarded. The inner streaming capture
		// needs it to turn the post-trigger percentage into bytes.
		maxCaptureSize = super.setMaxCaptureSize(maxCaptureSize);
		streamingTrace.setMaxCaptureSize(maxCaptureSize);
		return maxCaptureSize;
	}

}
