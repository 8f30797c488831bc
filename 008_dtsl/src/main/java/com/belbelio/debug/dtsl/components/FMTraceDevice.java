/*
 * Satisfies the trace-device interface with six start and stop hooks, each with an empty body, so
 * a capture that calls them gets no device-side effect and no exception.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;

/**
 * Dummy implementation of trace device for use with FMTraceCapture
 */
@Deprecated
public class FMTraceDevice implements ITraceDevice {

	/**
	 * The start hooks do nothing, so the order in which a caller runs them has no effect here.
	 */
	@Override
	public void preTraceStart(ITraceCapture caller) throws DTSLException {
	}
	
	@Override
	public void traceStart(ITraceCapture caller) throws DTSLException {
	}
	
	@Override
	public void postTraceStart(ITraceCapture caller) throws DTSLException {
	}
	
	@Override
	public void preTraceStop(ITraceCapture caller) throws DTSLException {
	}
	
	@Override
	public void traceStop(ITraceCapture caller) throws DTSLException {
	}
	
	@Override
	public void postTraceStop(ITraceCapture caller) throws DTSLException {
	}
}
