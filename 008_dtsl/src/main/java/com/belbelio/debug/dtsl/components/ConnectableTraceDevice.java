/*
 * Supplies empty bodies for each trace start and stop phase, so subclasses override only the
 * phases they need. It also supplies a metadata map that starts empty.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ConnectableTraceDevice class provides the default implementation of
 * the ITraceDevice interface.
 */
public class ConnectableTraceDevice extends ConnectableDevice implements ITraceDevice {

    public ConnectableTraceDevice(IConfiguration configuration, int deviceNo, String name)
            throws DTSLException {
        super(configuration, deviceNo, name);
    }

    @Override
	public void preTraceStart(ITraceCapture traceCapture) throws DTSLException {}

    @Override
	public void traceStart(ITraceCapture traceCapture) throws DTSLException {}

    @Override
	public void postTraceStart(ITraceCapture traceCapture) throws DTSLException {}

    @Override
	public void preTraceStop(ITraceCapture traceCapture) throws DTSLException {}

    @Override
	public void traceStop(ITraceCapture traceCapture) throws DTSLException {}

    @Override
	public void postTraceStop(ITraceCapture traceCapture) throws DTSLException {}


    /**
     * Returns a new LinkedHashMap on each call, so overrides such as ConnectableTraceSource can
     * put their own keys in it and keep insertion order.
     */
    public Map<String, String> getMetadata() {
        return new LinkedHashMap<>();
    }
}
