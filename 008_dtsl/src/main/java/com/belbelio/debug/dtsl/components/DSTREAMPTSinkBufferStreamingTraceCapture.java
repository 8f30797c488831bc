package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.trace.StreamingTraceMode;

/**
 * Component representing a DSTREAM trace capture pipeline from a
 * parallel trace port to a sink buffer
 * 
 */
public class DSTREAMPTSinkBufferStreamingTraceCapture extends DSTREAMSTAuxProbeSinkBufferStreamingTraceCapture {

	/**
	 * Construct a streaming trace capture object.  
	 * @param configuration the configuration that owns the component
	 * @param name the name of the component
	 * @param bufferSize the size of the sink buffer to use
	 * @throws DTSLException if the component cannot be created
	 */
	public DSTREAMPTSinkBufferStreamingTraceCapture(IConfiguration configuration, String name, long bufferSize) throws DTSLException {
		super(configuration, name, bufferSize, StreamingTraceMode.DSTREAM2_P32_STORED);
	}

	@Override
	public boolean captureIsViaTpiuOrEts() {
		return true;
	}

	/**
	 * -1 means unset. commitStaticConfig throws PORT_WIDTH_NOT_SET until setPortWidth has been
	 * called. No range check is made on the width.
	 */
	private int portWidth = -1;
	/**
	 * Set the port width to be used for streaming. Must be set before the
	 * static configuration is committed.
	 * @param width port width
	 */
	public void setPortWidth(int width)
	{
		portWidth = width;
	}

	@Override
	protected void commitStaticConfig() throws DTSLException {
		// The base settings (trace mode and buffer status reporting) are written before the width
		// check. They are already applied when a missing width throws.
		super.commitStaticConfig();

		if (portWidth == -1)
		{
			throw new DTSLException(Messages.PORT_WIDTH_NOT_SET);
		}

		// The width is sent as a decimal string.
		setConfigItem("PORT_WIDTH", Integer.toString(portWidth));
	}

}
