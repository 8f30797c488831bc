/*
 * An RDDI streaming capture that reports its data as delivered through I/O and decodes it with a
 * CoreSight pipeline. Both constructors only forward to the superclass.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.rddi.IStreamingTrace;

import java.nio.ByteBuffer;
import java.util.Map;

public class CoreSightStreamingTraceCapture  extends RDDIStreamingTraceCapture {
	
	public CoreSightStreamingTraceCapture
		(	IConfiguration	configuration
		,	String			name
		,	String 			sinkName
		)
	throws DTSLException 
	{
		super(configuration, name, sinkName);
	}
	
	public CoreSightStreamingTraceCapture
		(	IConfiguration	configuration
		,	IStreamingTrace	trace
		,	String			name
		, 	String			sinkName
		)
		throws DTSLException
	{
		super(configuration, trace, name, sinkName);
	}

        @Override
        public boolean captureIsViaIO() {
            return true;
        }

        @Override
	protected DataPipeline makeStreamingDataPipeline(Map<Integer,ByteBuffer> streamBuffers) throws DTSLException
	{
		// Passes -1 for the capture size and the length and 0 for the position, where the stored
		// variant passes the capture size and the requested range.
		return PipelineFactory.makeCoreSightPipeline(-1, streamBuffers, 0, -1);
	}

}
