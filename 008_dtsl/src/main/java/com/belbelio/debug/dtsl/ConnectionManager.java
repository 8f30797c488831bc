package com.belbelio.debug.dtsl;

import com.belbelio.debug.dtsl.configurations.DefaultConfiguration;
import com.belbelio.debug.dtsl.configurations.DefaultConfigurationSDF;
import com.belbelio.debug.dtsl.configurations.options.Options;
import com.belbelio.debug.dtsl.configurations.options.OptionsStore;
import com.belbelio.debug.dtsl.impl.ConfigurationScriptManager;
import com.belbelio.debug.dtsl.impl.IRootConnection;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.RDDIRootConnection;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.rddi.RDDIConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ConnectionManager is a singleton that provides functions for opening and closing connections 
 * to target devices using RDDI.
 * 
 */
public class ConnectionManager
{
	/**
	 * Connection parameters used to open connections to target devices using DTSL.
	 * @deprecated Use {@link com.belbelio.debug.dtsl.ConnectionParameters} instead.
	 */
	@Deprecated
	public static class ConnectionParameters extends com.belbelio.debug.dtsl.ConnectionParameters
	{
		public ConnectionParameters(){}
		public ConnectionParameters(String address, String rddiConfigFile) {
			super(address, rddiConfigFile);
		}
		public ConnectionParameters(String address, String rddiConfigFile, String configScript, String configName) {
			super(address, rddiConfigFile, configScript, configName);
		}
	}
	
	public interface IRootConnectionFactory {
		IRootConnection createRootConnection(RDDIConnection.ConnectionParameters rddiParams) throws DTSLException;
	}
	
	public static Options getConfigurationOptions(String configScript, String configName) throws DTSLException
	{
		return getInstance().getOptionsFromConfiguration(configScript, configName);
	}
	
	/**
	 * Open a connection to a target device, establishing a connection to the 
	 * target device if necessary.
	 * If the connection uses an RDDI interface to access a debug interface, a 
	 * number of properties must be provided to establish the connection.<br>
	 * @param parameters connection parameters
	 * @return connection for a unique combination of connection parameters<br>
	 * @throws DTSLException if the connection cannot be opened
	 */
	public static IConnection openConnection(com.belbelio.debug.dtsl.ConnectionParameters parameters) throws DTSLException
	{
		if (parameters == null)
			throw new DTSLException(Messages.PROPERTIES_NOT_SPECIFIED);
		// Option values come from optionsFile only, so a null optionsFile means no option
		// overrides, and a null configArgs list stays null rather than becoming an empty array.
		return getInstance().getConnection(parameters.address, getRDDIParameters(parameters), parameters.configScript, parameters.configName, parameters.configArgs != null ? parameters.configArgs.toArray(new String[] {}) : null, getConfigOptions(parameters), parameters.cacheDirectory);
	}
	
	/**
	 * Open a connection to a target device, establishing a connection to the 
	 * target device if necessary.
	 * If the connection uses an RDDI interface to access a debug interface, a 
	 * number of properties must be provided to establish the connection.<br>
	 * @param driverConfigurationFile RDDI configuration file
	 * @param hardwareAddress hardware address
	 * @return connection for a unique combination of parameters<br>
	 * @throws DTSLException if the connection cannot be opened
	 */
	public static IConnection openConnection(String driverConfigurationFile, String hardwareAddress) throws DTSLException
	{
		// An empty probe name is passed rather than null.
		return openConnection(driverConfigurationFile, hardwareAddress, "");
	}
	
	/**
	 * Open a connection to a target device, establishing a connection to the 
	 * target device if necessary.
	 * If the connection uses an RDDI interface to access a debug interface, a 
	 * number of properties must be provided to establish the connection.<br>
	 * @param driverConfigurationFile RDDI configuration file
	 * @param hardwareAddress hardware address
	 * @param probeName Name of the probe (if applicable)
	 * @return connection for a unique combination of parameters<br>
	 * @throws DTSLException if the connection cannot be opened
	 */
	public static IConnection openConnection(String driverConfigurationFile, String hardwareAddress, String probeName) throws DTSLException
	{
		RDDIConnection.ConnectionParameters rddiParams = new RDDIConnection.ConnectionParameters();
		rddiParams.configFile = driverConfigurationFile;
		rddiParams.address = hardwareAddress;
		rddiParams.probeName = probeName;
		
		// No script or name is given, so this always opens a default configuration with no
		// configuration key, which openConnection(String) can never find.
		return getInstance().getConnection(hardwareAddress, rddiParams, null, null, null, null, null);
	}
		
	/**
	 * Get a connection to the target device, reusing an existing connection.
	 * @param connectionString configuration key of an already open configuration
	 * @return connection for a unique combination of parameters
	 * @throws DTSLException if no open configuration matches the supplied key 
	 */
	public static IConnection openConnection(String connectionString) throws DTSLException
	{
		// Only scripted configurations carry a key, so default configurations are never found
		// here.
		return getInstance().getConnection(connectionString);
	}

	/**
	 * cfg must be non-null; it is dropped from the open map before the script manager is told.
	 */
	public static void configurationClosed(IConfiguration cfg) {
		getInstance().removeConfiguration(cfg);
		ConfigurationScriptManager.getStaticGlobalManager().configClosed(cfg.getScriptFile(), cfg.getName());	
	}
	
	private static ConnectionManager getInstance()
	{
		return s_Instance;
	}
	private static final ConnectionManager s_Instance = new ConnectionManager();

	/**
	 * Returns null when no options file is set; a missing file and other read errors give the same
	 * DTSLException.
	 */
	private static Map<String, String> getConfigOptions(com.belbelio.debug.dtsl.ConnectionParameters parameters)
			throws DTSLException {
		Map<String, String> options = null;
		
		if (parameters.optionsFile != null) {
		
			try {
				
				OptionsStore store = new OptionsStore(new File(parameters.optionsFile));
				options = store.getOptionValues();
				
			} catch (FileNotFoundException e) {
				
				throw new DTSLException(Messages.CONFIGURATION_OPTIONS_FILE_ERROR.format(parameters.optionsFile), e);
				
			} catch (IOException e) {
				throw new DTSLException(Messages.CONFIGURATION_OPTIONS_FILE_ERROR.format(parameters.optionsFile), e);
			}
		} 
		
		return options;
	}
	private static RDDIConnection.ConnectionParameters getRDDIParameters(com.belbelio.debug.dtsl.ConnectionParameters parameters) throws DTSLException {
		RDDIConnection.ConnectionParameters rddiParams = new RDDIConnection.ConnectionParameters();
		
		rddiParams.address = parameters.address;
		rddiParams.configFile = parameters.rddiConfigFile;
		rddiParams.rddiLibPath = parameters.rddiLibPath;
		rddiParams.rddiLibrary = parameters.rddiLibrary;
		rddiParams.userModifiableConfigItems = parameters.userModifiableConfigItemMap;
		rddiParams.probeName = parameters.probeName;
		
		return rddiParams;
	}
	
	private Map<String, IConfiguration> m_OpenConfigurations = new HashMap<String, IConfiguration>();
	
	private ConnectionManager()
	{
		// Singleton, private constructor
	}
	
	/**
	 * Returns empty options unless both the script and the configuration name are given.
	 */
	synchronized Options getOptionsFromConfiguration(String configScript, String configName) throws DTSLException
	{
		if ((configScript != null) && (configName != null)) {
			ConfigurationScriptManager manager = ConfigurationScriptManager.getStaticGlobalManager();
			return manager.getConfigurationOptions(configScript, configName);
		} else {
			return Options.emptyOptions();
		}
	}
	
	synchronized IConnection getConnection(String address, RDDIConnection.ConnectionParameters rddiParams, String configScript, String configName, 
			String[] configArgs, Map<String, String> configOptions, String cacheDirectory) throws DTSLException
	{
		// If no address is provided we need to create a RDDI connection to resolve
		// it from an existing one.
		if (address == null) {
			// May still be null if no temporary connection can be made; the configuration is then
			// not cached.
			address = getAddressFromRDDIConfig(rddiParams);
		}
		
		IConfiguration config = null;
		
		// If there is an existing connection to this address, ensure it is compatible with the requested parameters
		if ((address != null) && (configScript != null) && (configName != null)) {
			// Existing configurations are looked up only for scripted requests, so a default
			// request always opens a new one, even though it is still cached by address below.
			config = m_OpenConfigurations.get(address);
		} 
		
		// Get the Option Values used in the script configuration
		Map<String, String> optionValues = getOptionValues(configScript, configName, configOptions);
		
		// Key identifying this combination of address, script, configuration, arguments and options
		String configurationKey = createConfigurationKey(address, configScript, configName, configArgs, optionValues);
		
		if (config == null) {
			config = openConfiguration(rddiParams, configScript, configName, configArgs, optionValues);
			
			if ((configScript != null) && (configName != null)) {
				// Default configurations keep a null key, so the key comparison below is skipped
				// for them.
				config.setConfigurationKey(configurationKey);
			}
			
			if (cacheDirectory != null) {
				// Applied only to a newly opened configuration; a reused one keeps its original
				// directory.
				config.setTemporaryDirectory(new File(cacheDirectory));
			}
			
			if (address != null) {
				m_OpenConfigurations.put(address, config);
			}
		} else {
			// A cached default configuration at this address blocks any scripted request for it.
			if (((config.getScriptFile() == null) && (configScript != null)) ||
				((config.getName() == null) && (configName != null))) {
			
				throw new DTSLException(Messages.EXISTING_CONFIGURATION_DIFFERS.format(getPrintableAddress(address), "Default", "DTSL"));
			}
			
			// Additional configuration object specific checks
		
			String existingKey = config.getConfigurationKey();
			// configName is non-null here because the lookup required it.
			if (existingKey != null && !existingKey.equals(configurationKey)) {
				
				String existingNoOptionKey = createConfigurationKey(address, config.getScriptFile(), config.getName(), config.getArgs(), null);
			
				String newNoOptionKey = createConfigurationKey(address, configScript, configName, configArgs, null);
				
				// Same address, script, name and arguments mean only the option values differ.
				if (existingNoOptionKey.equals(newNoOptionKey)) {
					throw new DTSLException(Messages.INCOMPATIBLE_TARGET_OPTIONS);
				}
				
				if (!configName.equals(config.getName())) {
					throw new DTSLException(Messages.EXISTING_CONFIGURATION_DIFFERS.format(getPrintableAddress(address), config.getName(), config.getScriptFile()));
				}
				
				// Same name, so the script file or the arguments differ.
				throw new DTSLException(Messages.TARGET_CONFIGURATION_DIFFERS.format(getPrintableAddress(address), config.getScriptFile(), configScript));
				
			}
		} 
		return config.createConnection();
	}

	private String getPrintableAddress(String address) {
		// A local address yields an empty string, so the message gives no location.
		if (address.equals("TCP:localhost") || address.equals("TCP:127.0.0.1")) {
			return "";
		}
		
		return Messages.PREPOSITION_PLUS.format(address).getLocalisedValue();
	}

	/**
	 * Returns null when the temporary root connection cannot be created, and the error is dropped.
	 */
	private String getAddressFromRDDIConfig(
			RDDIConnection.ConnectionParameters rddiParams) {
		// To extract the address we get a temporary connection.
		String address = null;
		
		
		try {
			IRootConnectionFactory rootConnectionFactory = getInstance().m_RootConnectionFactory;
			
			IRootConnection root = rootConnectionFactory.createRootConnection(rddiParams);
			
			address = root.getConnectionAddress();
			root.disconnect();
			
		} catch (DTSLException e) {
			// No means of getting an address. 
		}
		return address;
	}

	/**
	 * Defaults are overlaid by the supplied options, then children of disabled options are reset.
	 * A failure to read the options from the script is passed on to the caller.
	 */
	private Map<String, String> getOptionValues(
			String configScript,
			String configName, Map<String, String> configOptions) throws DTSLException {
		try
		{
			Options options =  getOptionsFromConfiguration(configScript, configName);
			
			// Create a new map this allows any options to be reset to default
			Map<String, String> optionValues = new HashMap<String, String>();
			
			optionValues.putAll(options.getDefaultValues());
			
			if (configOptions != null)
			{
				optionValues.putAll(configOptions);
				
			}
			
			optionValues = options.resetChildrenOfDisabledOptionsToDefault(optionValues);
			
			return optionValues;
		} catch (DTSLException e) {
			throw e;
		}
	}
	
	synchronized IConnection getConnection(String connectionKey) throws DTSLException
	{
		IConfiguration config = null;
		// If several configurations share the key, the last one in HashMap iteration order is
		// used, and that order is unspecified.
		for (IConfiguration c : m_OpenConfigurations.values()) {
			String cKey = c.getConfigurationKey();
			if (cKey != null && cKey.equals(connectionKey)) {
				config = c;
			}
		}
		
		if (config == null) {			
			throw new DTSLException(Messages.CONFIGURATION_KEY_NOT_FOUND.format(connectionKey));
		}
		return config.createConnection();
	}
	
	private IConfiguration openConfiguration(RDDIConnection.ConnectionParameters rddiParams, String configScript, String configName, String[] configArgs, Map<String, String> configOptions) throws DTSLException
	{
		IRootConnection root = m_RootConnectionFactory.createRootConnection(rddiParams);
		try
		{
			IConfiguration config = null;
			if ((configScript == null) || (configName == null)) {
				config = openDefaultConfiguration(root);
			} else {
				config = openScriptConfiguration(root, configScript, configName, configArgs, configOptions);
			}
			return config;
		} catch (DTSLException e) {
			// Disconnects the root when configuration creation fails, then rethrows the same
			// exception.
			root.disconnect();
			throw e;
		}
	}

	private IConfiguration openDefaultConfiguration(IRootConnection root)
			throws DTSLException {
		// The ".sdf" suffix check is case-sensitive.
		if (root.getConfigFile() != null && root.getConfigFile().endsWith(".sdf"))
			return new DefaultConfigurationSDF(root);
		return new DefaultConfiguration(root);
	}
	
	private IConfiguration openScriptConfiguration(IRootConnection root, String configScript, String configName, String[] configArgs, Map<String, String> configOptions)
			throws DTSLException {
		ConfigurationScriptManager manager = ConfigurationScriptManager.getStaticGlobalManager();
		IConfiguration config = manager.createConfiguration(configScript, configName, root, configArgs, configOptions);
		if (config == null)
			throw new DTSLException(Messages.UNKNOWN_CONFIGURATION.format(configName));
		return config;
	}

	/**
	 * Compares by identity and removes every address mapped to this configuration.
	 */
	synchronized void removeConfiguration(IConfiguration config)
	{
		Iterator<Map.Entry<String,IConfiguration>> mapIter = m_OpenConfigurations.entrySet().iterator();
		while (mapIter.hasNext()) {
			Map.Entry<String, IConfiguration> entry = mapIter.next();
			if (entry.getValue() == config)
				mapIter.remove();
		}
	}
	
	private String createConfigurationKey(String address,
			String configScript, String configName, String[] configArgs, Map<String, String> configOptions)
	{
		StringBuilder key = new StringBuilder(256);
		
		key.append("dtsl://");
		if (address == null)
			key.append("<no_address>");
		else
			key.append(address);
		key.append(":");
		
		if (configScript == null)
			key.append("<no_script>");
		else
			key.append(configScript);
		key.append(":");
		
		if (configName == null)
			key.append("<no_config>");
		else
			key.append(configName);
		
		if (configArgs != null && configArgs.length > 0) {
			key.append("?");
			key.append(configArgs[0]);
			for (int i = 1; i < configArgs.length; ++i) {
				key.append("&");
				key.append(configArgs[i]);
			}
		} 		
		
		if (configOptions != null && !configOptions.isEmpty()) {
			key.append(":");
			key.append(getOptionsHash(configOptions));
		}
		
		return key.toString();
	}

	private String getOptionsHash(Map<String, String> values) {
		try {
			// Do not rely on the ordering of the values map, explicitly sort
			List<String> keys = new ArrayList<String>(values.keySet());
			// The keys are sorted so that equal maps always hash the same.
			Collections.sort(keys);
			
			// MD5 is only used for identification here
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (String k : keys) {
				// A null value contributes the text "null".
				String entry = k + "=" + values.get(k) + ";";
				// The bytes use the platform default charset.
				md.update(entry.getBytes());
			}
			
			byte[] digest = md.digest();
			
			StringBuilder res = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Pads each byte to two hex digits, so 0x0a gives "0a" rather than "a".
				if ((b & 0xff) < 0x10) {
					res.append('0');
				}
				res.append(Integer.toHexString(b & 0xff));
			}
			return res.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Failed to get options hash", e);
		}
	}
	
	/**
	 * Read by getConnection and openConfiguration while holding the instance lock, and replaced
	 * under the same lock.
	 */
	private IRootConnectionFactory m_RootConnectionFactory = new IRootConnectionFactory() {
		@Override
		public IRootConnection createRootConnection(RDDIConnection.ConnectionParameters rddiParams) throws DTSLException {
			return new RDDIRootConnection(rddiParams);
		}};
		
	/**
	 * Affects only connections opened afterwards; configurations already open keep their root
	 * connections.
	 */
	public static void setRootConnectionFactory(IRootConnectionFactory factory) {
		getInstance().setRootConnectionFactoryImpl(factory);
	}
	
	private synchronized void setRootConnectionFactoryImpl(IRootConnectionFactory factory) {
		m_RootConnectionFactory = factory;
	}	

}
