/*
 * Presents one named trace source as a reader by forwarding each read to a trace capture device,
 * with the stored ATB ID picking the source; the map form fills several sources' buffers in one
 * call.
 */
package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ISourceReader;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;

import java.nio.ByteBuffer;
import java.util.Map;

public class TraceSourceReader implements ISourceReader {

	private ITraceCapture traceDevice;
	private int sourceATBID;
	private String name;

	public TraceSourceReader(String name, ITraceCapture traceDevice, int sourceATBID) {
		this.name = name;
		this.traceDevice = traceDevice;
		this.sourceATBID = sourceATBID;
	}
	
	/**
	 * sourceATBID keeps its default of 0, so reads through this instance ask for source 0.
	 */
	public TraceSourceReader(String name, ITraceCapture traceDevice) {
		this.name = name;
		this.traceDevice = traceDevice;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public long read(long position, long size, byte[] data, long[] nextPos) throws DTSLException 
	{
		// The device's result, data and nextPos are passed back unchanged.
		return  traceDevice.getSourceData(sourceATBID, position, size, data, nextPos);
	}
	
	// Reads the data of several sources into the given buffers
	public void read  (final Map<Integer, ByteBuffer>sources, final long startPos, long amount) throws DTSLException {
		traceDevice.getSourceData(sources, startPos, amount);
	}
	

}
