/*
 * Gives every trace start and stop callback an empty body, so a subclass overrides only the steps
 * it needs and the rest do nothing.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;

/**
 * Empty implementation of the ITraceDevice interface's trace start
 * and trace stop methods.
 */
public class TraceDevice implements ITraceDevice {

	/**
	 * TraceComponentManager calls each callback on every device in its lists, so an empty body
	 * makes that step a no-op for this device.
	 */
	@Override
	public void preTraceStart(ITraceCapture traceCapture) throws DTSLException
	{
	}

	@Override
	public void traceStart(ITraceCapture traceCapture) throws DTSLException
	{
	}

	@Override
	public void postTraceStart(ITraceCapture traceCapture) throws DTSLException
	{
	}

	@Override
	public void preTraceStop(ITraceCapture traceCapture) throws DTSLException
	{
	}

	@Override
	public void traceStop(ITraceCapture traceCapture) throws DTSLException
	{
	}

	@Override
	public void postTraceStop(ITraceCapture traceCapture) throws DTSLException
	{
	}
}
