package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.rddi.IStreamingTrace;

/**
 * The model implementation of the streaming trace capture component. Provides
 * access to the methods used to configure streaming capture on the model
 * itself, and also provides methods used to configure components (e.g.
 * ModelLiveStoredStreamingTraceCapture) that use streaming capture on the model
 */
public class ModelStreamingTraceCapture extends RDDIStreamingTraceCapture {

	/** Configuration keys */
	private static final String CFG_STOP_AFTER_TRIGGER = "STOP_AFTER_TRIGGER";
	/**
	 * These are the names of model configuration items written by commitRuntimeConfig.
	 */
	private static final String CFG_TRIGGER_RUN_LENGTH = "TRIGGER_RUN_LENGTH";

	/* Percentage of capture to use after trigger event */
	private int postTriggerCaptureSize = -1;

	/* The maximum capture size as an exact number of bytes */
	private long maxCaptureSize;

	/**
	 * Create the model streaming trace capture capsule.
	 * 
	 * @param configuration
	 *            the parent configuration
	 * @param name
	 *            name of this component
	 * @param sinkName
	 *            the name of the trace sink
	 * @throws DTSLException
	 */
	public ModelStreamingTraceCapture(IConfiguration configuration,
			String name, String sinkName) throws DTSLException {
		super(configuration, name, sinkName);
	}

	/**
	 * Create the model streaming trace capture capsule.
	 * 
	 * @param configuration
	 *            the parent configuration
	 * @param streamingTrace
	 *            the object used to request streaming trace from the model.
	 * @param name
	 *            the name of this component
	 * @param sinkName
	 *            the name of the trace sink
	 * @throws DTSLException
	 */
	public ModelStreamingTraceCapture(IConfiguration configuration,
			IStreamingTrace streamingTrace, String name, String sinkName)
			throws DTSLException {
		super(configuration, streamingTrace, name, sinkName);
	}

	/**
	 * -1 means no trigger capture. Otherwise the run length is percentage * maxCaptureSize / 100
	 * in long arithmetic. For example, 25 with 1,000,000 gives 250,000 bytes. If setMaxCaptureSize
	 * was never called, maxCaptureSize is 0 and the run length is 0.
	 */
	@Override
	protected synchronized void commitRuntimeConfig() throws DTSLException {

		/*
		 * If trigger capture size is not set, do a normal capture, i.e. capture
		 * until the buffer is full.
		 */
		if (postTriggerCaptureSize == -1) {
			/* Set up normal capture */
			setConfigItem(CFG_STOP_AFTER_TRIGGER, "False");
			/* Set number of bytes to capture from trigger */
			setConfigItem(CFG_TRIGGER_RUN_LENGTH, Long
					.toString((long) 0));
		} else {
			/* Set up trigger capture */
			setConfigItem(CFG_STOP_AFTER_TRIGGER, "True");
			/* Convert percentage to number of bytes */
			long triggerRunLengthBytes = postTriggerCaptureSize
					* maxCaptureSize / 100L;
			/* Set number of bytes to capture from trigger */
			setConfigItem(CFG_TRIGGER_RUN_LENGTH, Long
					.toString(triggerRunLengthBytes));
		}

		// The dirty flag is cleared only after both items are written, so a throw from
		// setConfigItem leaves the config marked for another commit.
		setConfigDirty(false);
	}

	/**
	 * The size is stored as given, with no clamping, and read later by commitRuntimeConfig. It
	 * does not mark the config dirty, so a new size takes effect at the next commit caused by some
	 * other change.
	 */
	@Override
	public long setMaxCaptureSize(long maxSize) throws DTSLException {

		// Save this value for later calculations
		maxCaptureSize = maxSize;
		// Set to the actual value used:
		return maxCaptureSize;
	}

	@Override
	public synchronized int getPostTriggerCaptureSize() {
		return postTriggerCaptureSize;
	}

	/**
	 * Values of 100 or more are rejected. -1 returns to normal capture until the buffer is full.
	 */
	@Override
	public synchronized void setPostTriggerCaptureSize(int percentage) {
		if (percentage >= 100) {
			throw new IndexOutOfBoundsException();
		}
		postTriggerCaptureSize = percentage;
		// This marks the config dirty so the next commit re-sends both trigger items.
		setConfigDirty(true);
	}
}
