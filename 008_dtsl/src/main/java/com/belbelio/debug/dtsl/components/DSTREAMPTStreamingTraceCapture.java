/*
 * Streaming capture in the parallel-trace streaming mode; the only base behaviour it changes is
 * the data pipeline it builds.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.trace.StreamingTraceMode;

import java.nio.ByteBuffer;
import java.util.Map;

public class DSTREAMPTStreamingTraceCapture extends DSTREAMSTStreamingTraceCaptureBase
{
	public DSTREAMPTStreamingTraceCapture(IConfiguration configuration, String name) throws DTSLException
	{
		super(configuration, name, StreamingTraceMode.DSTREAM2_P32_STREAMING);
	}
	
	/**
	 * Unlike the live-stored variant, passes -1 for both capture size and size and starts at
	 * position 0, keeping the same 2048 final argument.
	 */
	@Override
	protected DataPipeline makeStreamingDataPipeline(Map<Integer, ByteBuffer> streamBuffers) throws DTSLException {
        return PipelineFactory.makeDSTREAMSTAuxProbeStorePipeline(-1L,
                streamBuffers, 0L, -1L,
                2048);
	}
		
}
