package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.options.Options;
import com.belbelio.debug.dtsl.impl.IRootConnection;

import java.util.Map;

/**
 * Configuration script file manager
 * 
 */
public interface IConfigurationScriptManager {
	/**
	 * Create configuration for specified script file
	 * @param scriptFilename Eclipse-relative or absolute path of configuration script
	 * @param name Name of interface in configuration
	 * @param connection Connection
	 * @param args Parameters for ...Connect function (mostly useless)
	 * @param opts Options for this particular configuration
	 * @return IConfiguration
	 */
	public IConfiguration createConfiguration(String scriptFilename, String name,
			IRootConnection connection, String[] args, Map<String,String> opts) throws DTSLException;
			
	/**
	 * Create a configuration with no arguments
	 * @param scriptFilename
	 * @param name
	 * @param connection
	 * @return The new IConfiguration
	 * @throws DTSLException
	 */
	public IConfiguration createConfiguration(String scriptFilename, String name,
			IRootConnection connection) throws DTSLException;
			
	
	/**
	 * Get available options for this interface. Options are gathered from all connections in configuration
	 * @param scriptFilename
	 * @param name
	 * @return The available options for the configuration
	 * @throws DTSLException
	 */
	public Options getConfigurationOptions(String scriptFilename, String name) throws DTSLException;

	/**
	 * @param scriptFilename
	 * @param name
	 */
	public void configClosed(String scriptFilename, String name);
}
