package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;

/**
 * Used as the base class implementation of ITraceListener in order to set all methods to empty so
 * deriving classes can override them as required.
 *
 * @see com.belbelio.debug.dtsl.interfaces.ITraceListener
 * 
 */
public abstract class BaseTraceListener implements ITraceListener {

	/**
	 * Every callback does nothing, so a subclass overrides only the events it needs and inherits
	 * no-ops for the rest.
	 */
	@Override
	public void traceStarted(ITraceCapture source) 
	{}
	
	@Override
	public void traceStopped(ITraceCapture source, StopReason reason, long data) 
	{}
	
	@Override
	public void traceBufferCleared(ITraceCapture source) 
	{}
	
	@Override
	public void message(ITraceCapture source, MessageLevel level, String message) 
	{}
	
	@Override
	public void statusChange(ITraceBufferStatusEvent event) 
	{}

}
