package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class represents an active connection to a configuration and includes
 * any state information required by the active connection.
 */
public class ConfigurationConnection implements IConnection
{
	/**
	 * The configuration this connection is for.
	 */
	private IConfiguration	m_Configuration;

	/**
	 * Indicates whether this configuration is connected.
	 */
	private boolean			m_Connected;

	/**
	 * Constructor
	 * 
	 * @param configuration The configuration.
	 */
	public ConfigurationConnection(IConfiguration configuration)
	{
		// m_Connected starts false, so the first connect() goes through to the configuration.
		m_Configuration = configuration;
	}

	/**
	 * Get the configuration.
	 * 
	 * @return The configuration.
	 */
	@Override
	public IConfiguration getConfiguration()
	{
		return m_Configuration;
	}

	/**
	 * Get a key identifying the configuration script file and the
	 * configuration within.
	 * 
	 * @return The key.
	 */
	public String getConfigurationKey()
	{
		// The getters delegate to the configuration without checking m_Connected, so they also
		// work before connect() and after disconnect().
		return m_Configuration.getConfigurationKey();
	}

	/**
	 * Connect to the configuration.
	 * 
	 * @throws DTSLException if already connected or the connection fails.
	 */
	@Override
	public void connect() throws DTSLException
	{
		if (m_Connected)
			throw new DTSLException(Messages.CONFIGURATION_ALREADY_CONNECTED.format());
		// m_Connected is set only after the configuration connects. If connect throws, the flag
		// stays false and connect() can be tried again.
		m_Configuration.connect();
		m_Connected = true;
	}

	/**
	 * Disconnect from the configuration if connected. Does nothing if not
	 * connected.
	 */
	@Override
	public void disconnect()
	{
		if (m_Connected)
		{
			// The configuration is disconnected at most once per successful connect(). Repeated
			// calls do nothing.
			m_Configuration.disconnect();
			m_Connected = false;
		}
	}

	/**
	 * Returns a map of the trace capture interfaces available in this
	 * configuration. The map is indexed on the name of the trace capture
	 * interface.
	 *
	 * @return map of trace capture interfaces.
	 */
	@Override
	public Map<String, ITraceCapture> getTraceCaptureInterfaces()
	{
		return m_Configuration.getTraceCaptureInterfaces();
	}

	/**
	 * Returns a map of the streaming trace capture interfaces available in this
	 * configuration. The map is indexed on the name of the trace capture
	 * interface.
	 *
	 * @return map of streaming trace capture interfaces.
	 */
	@Override
	public Map<String, IStreamingTraceCapture> getStreamTraceCaptureInterfaces()
	{
		return m_Configuration.getStreamTraceCaptureInterfaces();
	}

	/**
	 * Get the connection address used to connect to the configuration.
	 * 
	 * @return The connection address.
	 */
	public String getConnectionAddress()
	{
		return m_Configuration.getConnectionAddress();
	}

	/**
	 * Returns a map of the device interfaces available in this configuration.
	 * The map is indexed on the name of the device interface.
	 *
	 * @return map of device interfaces.
	 */
	public Map<String, IDevice> getDeviceInterfaces()
	{
		return m_Configuration.getDeviceInterfaces();
	}

	/**
	 * Return all devices in the configuration.
	 * 
	 * @return Collection of devices comprising the configuration.
	 */
	public Collection<IDevice> getDevices()
	{
		return m_Configuration.getDevices();
	}

	/**
	 * Returns the list of devices (or groups of devices) which are managed
	 * components of this configuration.
	 *
	 * @return List of devices.
	 */
	public List<IDeviceConnection> getManagedDeviceList()
	{
		return m_Configuration.getManagedDeviceList();
	}

	/**
	 * Query the managed components (top-level) of the configuration.
	 *
	 * @return List of managed devices.
	 */
	public Collection<IDeviceConnection> getManagedComponents()
	{
		// This is the same list as getManagedDeviceList(), only typed as a Collection.
		return getManagedDeviceList();
	}

	/**
	 * Verify the configuration is representative of a valid system.
	 *
	 * @return True - Pass, false - Fail, or throws exception if unable to
	 *         verify
	 */
	public boolean verify() throws DTSLException
	{
		return m_Configuration.verify();
	}
}
