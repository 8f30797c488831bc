package com.belbelio.debug.dtsl;

import com.belbelio.debug.dtsl.components.IComponentConnection;
import com.belbelio.debug.dtsl.configurations.IConfiguration;

import java.util.Collection;
import java.util.Map;

/**
 * Interface to controlling a connection with a set of DTSL devices.
 * <p>
 */
public interface IConnection
{
	/**
	 * Returns the key used to find the DTSL Configuration that describes the connection.
	 */
	String getConfigurationKey();
	
	/**
	 * Get the configuration that describes the connection.
	 */
	IConfiguration getConfiguration();
	
	/**
	 * Get a mapping between the interface names and their respective ITraceCapture objects
	 * @return the mapping
	 */
	Map<String,ITraceCapture> getTraceCaptureInterfaces();
	
	/**
	 * Get a mapping between the interface names and their respective IDevice objects
	 * @return the mapping
	 */
	Map<String,IDevice> getDeviceInterfaces();
	
	/**
	 * Get a collection of all devices in this connection
	 */
	Collection<IDevice> getDevices();
	
	/**
	 * Get a list of all of the components managed by this connection
	 */
	Collection<IComponentConnection> getManagedComponents();
		
	/**
	 * Get a user friendly string describing the location of the connection.
	 */
	String getConnectionAddress();
		
	/**
	 * Instantiate devices and interfaces used by this connection.
	 * @throws DTSLException
	 */
	void connect() throws DTSLException;
	
	/**
	 * Disconnect this connection, release devices and interfaces 
	 */
	void disconnect();

	/**
	 * Verify the connection - a lightweight check that the connection is still working.
	 * @return true if the connection is verified
	 */
	boolean verify() throws DTSLException;

}
