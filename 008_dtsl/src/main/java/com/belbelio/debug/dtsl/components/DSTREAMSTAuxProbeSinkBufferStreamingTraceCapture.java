package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.nativelayer.NativeLayer;
import com.belbelio.debug.dtsl.trace.DSTREAMFamilyTraceHelper;
import com.belbelio.debug.dtsl.trace.StreamingTraceMode;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDIException;

/**
 * Component representing a DSTREAM trace capture pipeline from a
 * STAPP-attached device to a DSTREAM-ST sink
 * 
 */
public class DSTREAMSTAuxProbeSinkBufferStreamingTraceCapture extends SinkBufferStreamingTraceCapture {
	
	private static final Log s_Log = LogFactory.getLog(DSTREAMSTAuxProbeSinkBufferStreamingTraceCapture.class);

	private final StreamingTraceMode traceMode;
	
	private static final String CFG_REPORT_BUFFER_STATUS = "REPORT_BUFFER_STATUS";
	
	/** Enable the reservation of space between buffers for the trace capture engine's 'footer' info */
	static final String CFG_USE_FOOTER_MEMORY_SPACE = "USE_FOOTER_MEMORY_SPACE";
	
	private static final String CFG_STOP_AFTER_TRIGGER = "STOP_AFTER_TRIGGER";
	private static final String CFG_TRIGGER_RUN_LENGTH = "TRIGGER_RUN_LENGTH";

	/**
	 * -1 means no stop after trigger. Any other value is taken as a percentage below 100.
	 */
	private int postTriggerCaptureSize = -1;
	
	/**
	 * Construct a streaming trace capture object.  
	 * @param configuration the configuration that owns the component
	 * @param name the name of the component
	 * @param bufferSize the size of the sink buffer to use
	 * @param traceMode the streaming trace mode to configure
	 * @throws DTSLException if the component cannot be created
	 */
	public DSTREAMSTAuxProbeSinkBufferStreamingTraceCapture(IConfiguration configuration, String name, long bufferSize, StreamingTraceMode traceMode) throws DTSLException {
		// Every variant built on this class uses the fixed "dstream_streaming_trace" string.
		super(configuration, name, "dstream_streaming_trace", bufferSize);
		
		this.traceMode = traceMode;
	}
	
	@Override
	protected void flushTrace() throws DTSLException {
		DSTREAMFamilyTraceHelper.flushTrace(m_ComponentManager.getStartedTraceDevices(), this);
	}

	@Override
	protected void commitStaticConfig() throws DTSLException
	{
		setStreamingTraceMode(traceMode);

		// Buffer status reporting is always enabled. Subclasses that call super get this setting
		// and the trace mode together.
		setConfigItem(DSTREAMSTAuxProbeSinkBufferStreamingTraceCapture.CFG_REPORT_BUFFER_STATUS, "True");
	}

	/**
	 * Set the streaming trace mode. Failures are logged as warnings.
	 * @param mode The new mode
	 * @throws DTSLException if the trace mode cannot be set
	 */
	protected void setStreamingTraceMode(StreamingTraceMode mode) throws DTSLException {
		try {
			// A rejected mode is only logged as a warning. Configuration carries on and this
			// method does not throw.
			m_StreamingTrace.setConfigItem(m_SinkIndex, "STREAMING_TRACE_MODE", mode.getValue());
		} catch (RDDIException e) {
			s_Log.warn(new DTSLException(Messages.ERRORS_OCCURRED_WHILST_SETTING_TRACE_MODE,
					NativeLayer.wrapRDDIException(e)));
		}
	}

	@Override
	protected synchronized void commitRuntimeConfig() throws DTSLException {
		
		if (postTriggerCaptureSize == -1)
		{
			// With no post-trigger size, both items are written explicitly so values from an
			// earlier trigger setup do not persist.
			setConfigItem(CFG_STOP_AFTER_TRIGGER, "False");
			setConfigItem(CFG_TRIGGER_RUN_LENGTH, Long.toString(0));
		}
		else {
			setConfigItem(CFG_STOP_AFTER_TRIGGER, "True");
			// scale the post-trigger percentage to a run length
			long triggerRunLengthBlocks
				= ((long)postTriggerCaptureSize * 134216760L) / 100;
			setConfigItem("TRIGGER_RUN_LENGTH", Long.toString(triggerRunLengthBlocks));
		}
		
		// The dirty flag is cleared only after every item is written. If setConfigItem throws, the
		// config stays dirty.
		setConfigDirty(false);
	}
	
	@Override
	protected int getProgressMessageInterval() {
		return 350;
	}
	
	@Override
	public synchronized int getPostTriggerCaptureSize() {
		return postTriggerCaptureSize;
	}
	
	@Override
	public synchronized void setPostTriggerCaptureSize(int size) {
		
		// Only values of 100 and above are rejected. Setting -1 restores running without a stop
		// after trigger.
		if (size >= 100) {
			throw new IndexOutOfBoundsException();
		}
		
		postTriggerCaptureSize = size;
		// Marking the config dirty lets the next runtime commit push STOP_AFTER_TRIGGER and
		// TRIGGER_RUN_LENGTH.
		setConfigDirty(true);
	}
}
