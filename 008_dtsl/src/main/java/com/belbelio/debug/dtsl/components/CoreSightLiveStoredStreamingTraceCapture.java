/*
 * A live stored streaming capture whose stored data is decoded through a CoreSight pipeline. The
 * convenience constructors each build the inner CoreSightStreamingTraceCapture, named after this
 * capture with a "_streaming" suffix and bound to the given sink, optionally over a supplied
 * IStreamingTrace.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.rddi.IStreamingTrace;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Live stored streaming trace capture which decodes its data through
 * a CoreSight pipeline.
 */
public class CoreSightLiveStoredStreamingTraceCapture extends LiveStoredStreamingTraceCapture {

    public CoreSightLiveStoredStreamingTraceCapture
		(	IConfiguration	deviceList
		,	CoreSightStreamingTraceCapture
					streamingInterface
		,	String			name					)
    throws DTSLException
	{
		
        super(deviceList, streamingInterface, name);
	}


	public CoreSightLiveStoredStreamingTraceCapture
		(	IConfiguration	configuration
		,	String			name
		,	String 			sinkName	 				)
	throws DTSLException
    {
		// For example, name "ETR" gives an inner capture called "ETR_streaming".
		this(	configuration
			,	new CoreSightStreamingTraceCapture
						(	configuration
						, 	name + "_streaming"
						,	sinkName
						)
			,	name 									);
		
    }
	
	public CoreSightLiveStoredStreamingTraceCapture
		(	IConfiguration	configuration
		,	IStreamingTrace	trace
		,	String			name
		,	String          sinkName						)
    throws DTSLException
	{
		this (	configuration
			,	new CoreSightStreamingTraceCapture
						(	configuration
						,	trace
						,	name + "_streaming"
						,	sinkName
						)
			,	name										);
	}


	@Override
	protected DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException
	{
        // Passes the total capture size to the factory along with the requested position and size.
        return PipelineFactory.makeCoreSightPipeline(getCaptureSize(), sources, position, size);
	}
	
}
