package com.belbelio.debug.dtsl;

/**
 * Listener interface for getting asynchronous trace on/off events
 * Callbacks occur from a different thread to the client's thread! Care is necessary to ensure your application behaves in a thread safe manner
 */
public interface ITraceListener {
    
	/**
	 * Levels of message that are reported by a trace capture.
	 */
	public enum MessageLevel
	{
		/**
		 * Levels are declared in order of rising severity, so ordinal() and compareTo() rank them.
		 * Inserting a level elsewhere changes that ranking.
		 */
		INFO,
		WARNING,
		ERROR
	}
	
	/**
	 * The reason why trace capture was stopped.
	 */
	public enum StopReason
	{
		/**
		 * traceStopped carries a single StopReason, so a stop with more than one cause reports
		 * only one of these.
		 */
		CLIENT_REQUEST,  // trace was stopped by someone other than a non-auto core run
		BUFFER_FULL,     // did not auto-stop, but trace stopped because it wrapped
		TRIGGER,		 // did not auto-stop, but trace stopped because a trigger happened
		CAPTURE_ERROR	 // error notice before capture stopped (device turned off etc.)
	}

	
	/**
	 * Notification that tracing has started.
	 * @param traceCapture the ITraceCapture where trace has started
	 */
	public void traceStarted(ITraceCapture traceCapture);

	/**
	 * Notification that tracing has stopped.
	 * @param traceCapture the ITraceCapture where trace has stopped
	 * @param reason the reason for trace capture stopping
	 * @param cycleCount overall cycle position of last trigger for handling triggered on instruction sample in PC sampling mode of trace
	 */
	public void traceStopped(ITraceCapture traceCapture,StopReason reason, long cycleCount);
	
	/**
	 * Notification of a message from a trace capture.
	 * @param traceCapture the ITraceCapture where message was produced
	 * @param level the level of the message
	 * @param message the text message
	 */
	public void message(ITraceCapture traceCapture,MessageLevel level, String message);
}
