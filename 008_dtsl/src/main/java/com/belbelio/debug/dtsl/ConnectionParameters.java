package com.belbelio.debug.dtsl;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters used for opening connections using DTSL.
 */
public class ConnectionParameters {

	/**
	 * All fields are null except userModifiableConfigItemMap, which starts as an empty map.
	 */
	public ConnectionParameters() {
	}

	/**
	 * Without a script or name, ConnectionManager opens a default configuration and never reuses
	 * it.
	 */
	public ConnectionParameters(String address, String rddiConfigFile) {
		this.address = address;
		this.rddiConfigFile = rddiConfigFile;
	}

	/**
	 * A scripted configuration is opened only when both configScript and configName are non-null.
	 * If either is null, the default configuration for the RDDI config file is used.
	 */
	public ConnectionParameters(String address, String rddiConfigFile,
			String configScript, String configName) {
		this.address = address;
		this.rddiConfigFile = rddiConfigFile;
		this.configScript = configScript;
		this.configName = configName;
	}

	/**
	 * Address of the hardware device to be used by the external driver in the
	 * configuration file.
	 */
	public String address;

	/**
	 * Full path to the RDDI configuration file.
	 */
	public String rddiConfigFile;

	/**
	 * The full path of the DTSL Configuration File.
	 */
	public String configScript;

	/**
	 * The configuration to be selected from the file specified by the
	 * configScript member.
	 */
	public String configName;

	/**
	 * Arguments to be provided to the selected configuration.
	 */
	public List<String> configArgs;
	
	/**
	 * The full path to the file containing the Configuration Options to be used.
	 */
	public String optionsFile;

	/**
	 * Optional directory to specify the location of the RDDI driver library to
	 * be used.
	 */
	public File rddiLibPath;

	/**
	 * Optional filename for RDDI driver library.
	 */
	public String rddiLibrary;

	/**
	 * Map containing values for user configurable parameters of a connection.
	 */
	public Map<String, String> userModifiableConfigItemMap = new HashMap<String, String>();

	/**
	 * The optional name of the probe, can be null.
	 */
	public String probeName;

	/**
	 * The optional temporary directory for the configuration, can be null.
	 */
	public String cacheDirectory;
}
