package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * Interface for the device manager to receiver notifications
 * before and after the configuration has done a specific task.
 * 
 * 
 */
public interface IConfigurationObserver {	
	/**
	 * Receives the configuration to observe. IConfiguration.setConfigurationObserver links the two
	 * in the other direction.
	 */
	public void initialise(IConfiguration configuration);
	/**
	 * Unlike the void IConfiguration methods of the same names, these return a boolean, so the
	 * observer can hand a result back.
	 */
	public boolean connect() throws DTSLException;
	public boolean postDebugConnect() throws DTSLException;
	public boolean postConnect() throws DTSLException;

	/**
	 * Allows the device manager to tell the script to perform
	 * operations just prior to the configuration removal all the devices
	 * 
	 * @return Returns TRUE is a recovery component should not attempt to reset the device on the next connect
	 */
    public boolean preDisconnect();
    
    
    /**
     * 
     * @return TRUE the device tree should not generated the 2 second wait on connect.
     */
    public boolean disconnectManagedDevices();
    
    /**
     * Run functions that are expecting the debug connection
     * to device are still configured and running. Devices
     * have not yet been disconnected or the RDDI server allocated.
     */
    public boolean preDebugDisconnect();
    
    
    /**
     * Allows the script to do any last operations prior to trace start.
     * Does not do any RDDI or debug operations
     * 
     * @return TRUE is a trace start should not be allowed
     * @throws DTSLException
     */
    public boolean preTraceStart() throws DTSLException;
    
    /**
     * Allows configurations to be notified of the trace capture input
     * that has completed capturing data.
     * 
     * The order with which these observers are activated is left to the
     * {@link com.belbelio.debug.dtsl.configurations.ScriptDebugAPIConfiguration} to be the same
     * as the postTraceStop function call.
     * 
     * Returning TRUE from this function call in callbacks should result in the trace
     * data being analysed by DSTL
     * 
     * @todo Refactor to take a list of {@link ITraceCapture} information instead of just one
     * @todo Implement a DTSL error to cancel trace data capture in an eclipse way
     *
     * @param buffer The trace buffer capture data
     * @return TRUE if the trace capture buffer should not be stored in the session
     */
    public boolean postTraceStop(ITraceCapture buffer) throws DTSLException;
    
    /**
     * Mirrors IConfiguration.resetTarget(String, IDevice) with a boolean result added.
     */
    public boolean resetTarget(String resetType, IDevice coreToReset) throws DTSLException;

}
