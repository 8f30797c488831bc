package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.components.DeviceFactory;
import com.belbelio.debug.dtsl.components.IDeviceFactory;
import com.belbelio.debug.dtsl.impl.IRootConnection;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.pce.manager.PlatformManagerFactory;
import com.belbelio.pce.manager.StringBasedPlatformManager;

import java.io.File;
import java.util.List;

/**
 * Default configuration to use when there is no configuration assigned to 
 * the top level connection object.
 * 
 * The configuration uses the root connection configuration file name to 
 * get an SDF platform manager to discover devices in the platform.
 *
 */
public class DefaultConfigurationSDF extends DefaultConfiguration {

	protected StringBasedPlatformManager platformManager = null;
	protected IDeviceFactory deviceFactory = null;


	public DefaultConfigurationSDF(IRootConnection root) throws DTSLException {
		super(root);
		
		// Left null when the root has no config file, and passed to the factory as null.
		File configFile = null;
		if (root.getConfigFile()!=null)
		{
			configFile = new File(root.getConfigFile());
		}

		// A failure creating either the platform manager or the device factory becomes a
		// DTSLException naming the config file. The cause is not attached.
		try {
			platformManager = PlatformManagerFactory.createStringBasedPlatformManager(configFile);
		    deviceFactory = new DeviceFactory(platformManager);
		} catch (Exception ex) {
			throw new DTSLException(Messages.UNABLE_TO_OPEN_SDF_FILE_AT.format(root.getConfigFile()));
		}
	}

	@Override
	public void postRDDIConnect() throws DTSLException {
		super.postRDDIConnect();
		// Secure debug initialisation runs only after the base connect steps.
		secureDebugInitIfRequired(platformManager);
	}

	/**
	 * Discover devices in the platform configuration file.
	 * 
	 * The device discovery is based on the root connection configuration file
	 * and uses an SDF parser to find devices. 
	 * 
	 */
	@Override
	public void discoverDevices() throws DTSLException {

		List<String> deviceNames = platformManager.getAllDevices();
		int deviceId = 0;

		for (String deviceName : deviceNames)
		{
			// Device IDs are one-based list positions, so the first device gets 1. A repeated
			// name gets the ID of its own position. Devices the factory returns
			// null for are skipped.
			deviceId++;
			IDevice device = deviceFactory.createDevice(this, deviceId, deviceName);

			if (device!= null)
			{
				addDeviceInterface(device);
			}
		}
	}
}
