package com.belbelio.debug.dtsl.interfaces;

/**
 * Trace Event Listener Interface
 *
 */
public interface ITraceListener 
{

	/**
	 * Why trace stopped. traceStopped also passes triggerPosition, which getTriggerPosition notes
	 * as -1 when there is no trigger.
	 */
	enum StopReason {
		CLIENT_REQUEST,
		BUFFER_FULL,
		TRIGGER,
		CAPTURE_ERROR
	}

	/**
	 * Separate from StreamingTraceMessage.MessageLevel. The two enums share constant names but are
	 * different types, so convert between them by name.
	 */
	enum MessageLevel {
		INFO,
		WARNING,
		ERROR
	}

	/*
	 * Trace has started.
	 */
	void traceStarted(ITraceCapture traceCapture);

	/*
	 * Trace has stopped.
	 */
	void traceStopped(ITraceCapture traceCapture, StopReason reason, long triggerPosition);
	
	/*
	 * A signal to indicate that the buffer has been cleared. Consumers of the trace will be expected to clear any cache which 
	 * is caching the data.
	 */
	void traceBufferCleared(ITraceCapture traceCapture);

	/**
	 * Report a low volume message related to a streaming trace capture.
	 * 
	 * @param traceCapture The ITraceCapture issuing the message.
	 * @param level The level of the message (i.e. Info, Warning, Error)
	 * @param message The message.
	 */
	void message(ITraceCapture traceCapture, MessageLevel level, String message);
	
	/*
	 * Called to report a buffer or trace status change
	 */
	void statusChange(ITraceBufferStatusEvent event);     

}
