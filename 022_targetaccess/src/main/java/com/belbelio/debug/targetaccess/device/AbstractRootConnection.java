package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.configdatabase.ConfigDatabase;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.IConfigDatabase;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IFeatures;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.internal.remote.RemoteDBHelper;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.FlashProgrammerFactory;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashClientServices;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;
import com.belbelio.debug.flashprogrammer.configuration.PathResolver;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.targetaccess.gdbserver.ToolkitProvider;
import com.belbelio.webapis.client.RemoteFileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root device connection provides access to attached hardware devices.
 */
@SuppressWarnings("deprecation")
abstract class AbstractRootConnection implements IRootConnection
{
	protected static final Log m_Log = LogFactory.getLog(AbstractRootConnection.class);

    /** The connection shutdown hook. */
	protected final ConnectionShutdownHook m_ShutdownHook = new ConnectionShutdownHook(this);
	/** The connected target device connections, keyed by device id. */
	protected final Map<Integer, TargetDevice> m_ConnectedDevices = new HashMap<Integer, TargetDevice>();

	protected IConfigDatabase m_cdb;
	protected ICoreDefinition m_coreDefinition;
	protected File m_flashConfig;
	protected IFeatures m_features;

    /**
     * Returns whether this connection is connected.
     * @return true if connected, false otherwise
     */
	public abstract boolean isConnected();

	/**
	 * Loads the configuration database, core definition, features and flash configuration
	 * described by the connection properties.
	 * 
	 * @param connectionProps the configuration options
	 * @throws DebugException if the configuration database or flash configuration cannot be loaded
	 */
	protected void connectToConfigDb(ConnectionProperties connectionProps) throws DebugException
	{
		// All four fields are cleared first, so a reconnect never keeps values from an earlier
		// connection. Anything not found below stays null.
		m_cdb = null;
		m_coreDefinition = null;
		m_flashConfig = null;
		m_features = null;

		IPlatform platform = null;

		// A PropertyException from any lookup ends loading without an error. Fields set before it
		// keep their values, and the rest stay null.
		try
		{
			// Ready-made objects in the properties come first. The file-based lookup below runs
			// only if the database or the core definition is still missing.
			if (connectionProps.contains(IRootConnection.CDB_DEBUG_DATABASE_OBJECT))
			{
				m_cdb = (IConfigDatabase) connectionProps.getProperty(IRootConnection.CDB_DEBUG_DATABASE_OBJECT);
			}

			if (connectionProps.contains(IRootConnection.CDB_DEBUG_PLATFORM_OBJECT))
			{
				platform = (IPlatform) connectionProps.getProperty(IRootConnection.CDB_DEBUG_PLATFORM_OBJECT);
			}

			if (connectionProps.contains(IRootConnection.CDB_DEBUG_ACTIVITY_OBJECT))
			{
				IActivity debugActivity = (IActivity) connectionProps.getProperty(IRootConnection.CDB_DEBUG_ACTIVITY_OBJECT);
				m_coreDefinition = debugActivity.getCoreDefinition();
				m_features = debugActivity.getFeatures();
			}

			if ((m_cdb == null) || (m_coreDefinition == null))
			{
				String cdbFile = (String) connectionProps.getProperty(ConnectionProperties.CDB_XML_FILE);
				String cdbCompiledFolder = (String) connectionProps.getProperty(ConnectionProperties.CDB_COMPILED_FILE);
				String cdbPlatform = (String) connectionProps.getProperty(ConnectionProperties.CDB_PLATFORM_KEY);
				String cdbProjectType = (String) connectionProps.getProperty(ConnectionProperties.CDB_PROJECT_TYPE_KEY);
				String cdbExecEnv = (String) connectionProps.getProperty(ConnectionProperties.CDB_EXECUTION_ENV_KEY);
				String cdbDebugActivity = (String) ((connectionProps.getProperty(ConnectionProperties.CDB_DEBUG_ACTIVITY_KEY)));

				// Any platform object passed in is dropped here. The flash configuration then
				// comes only from the platform looked up below, and none is set if that lookup
				// does not run.
				platform = null;
				IExecutionEnvironment execEnv = null;

				try
				{
					// All four strings must be non-empty, and the environment and activity names
					// must be non-null. Otherwise nothing is loaded here.
					if (!cdbCompiledFolder.isEmpty() && !cdbFile.isEmpty() && !cdbPlatform.isEmpty() && !cdbProjectType.isEmpty() && (cdbExecEnv != null) && (cdbDebugActivity != null))
					{
						m_cdb = new ConfigDatabase(RemoteDBHelper.getConfigDBRemoteURLS(cdbFile), RemoteDBHelper.getConfigDBPath(cdbFile), new File(cdbCompiledFolder));
						m_cdb.setToolkitProvider(new ToolkitProvider());
						connectionProps.setProperty(IRootConnection.CDB_DEBUG_DATABASE_OBJECT, m_cdb);

						platform = m_cdb.getPlatform(cdbPlatform);
						platform.setProjectType(cdbProjectType);
						execEnv = platform.getExecutionEnvironment(cdbExecEnv);

						// The first activity whose name matches exactly supplies the core
						// definition and features. If no activity matches, both stay null and no
						// error is raised.
						for (IActivity a : execEnv.getActivities())
						{
							if (a.getName().equals(cdbDebugActivity))
							{
								m_coreDefinition = a.getCoreDefinition();
								m_features = a.getFeatures();
								break;
							}
						}
					}
				}
				catch (ConfigDatabaseException e)
				{
					// Which field is still null shows how far loading got. Any failure after the
					// platform lookup is reported as a project type failure.
					if (m_cdb == null)
					{
						throw new DebugException(Messages.CONFIG_DBNOT_FOUND.format(cdbFile, cdbCompiledFolder), e);
					}
					else if (platform == null)
					{
						throw new DebugException(Messages.FAILED_TO_FIND_PLATFORM.format(cdbPlatform), e);
					}
					else
					{
						throw new DebugException(Messages.FAILED_TO_FIND_PROJECT_TYPE.format(cdbProjectType), e);
					}
				}
			}

			// The platform may come from the properties object or from the lookup above.
			if (platform != null)
			{
				String flashConfig = platform.getFlashConfig();
				if (flashConfig != null)
				{
					// A remote flash configuration is fetched to a local file. A failed read
					// aborts the connection instead of leaving the flash configuration unset.
					if (RemoteFileHelper.isRemotePath(flashConfig))
					{
						try
						{
							m_flashConfig = RemoteFileHelper.getRemoteFile(flashConfig);
						}
						catch (IOException e)
						{
							throw new DebugException(Messages.FAILED_TO_READ_FLASH_CONFIG, e);
						}
					}
					else
					{
						m_flashConfig = new File(flashConfig);
					}
				}
			}
		}
		catch (PropertyException e)
		{
			// No CCDB specific configuration, continue
		}
	}

	/**
	 * Disconnect all connected hardware devices, e.g., when this connection is disconnecting.
	 */
	void disconnectDevices()
	{
		// The lock is held for the whole loop, so registration calls from other threads wait until
		// every device is handled and the map is cleared.
		synchronized (m_ConnectedDevices)
		{
			// The loop runs over a copy, so it stays valid even if a disconnect removes its own
			// entry through unregisterTargetConnection. That can happen on this thread because the
			// lock is reentrant.
			List<TargetDevice> connectedDevices = new ArrayList<TargetDevice>();
			connectedDevices.addAll(m_ConnectedDevices.values());

			for (ITargetConnection device : connectedDevices)
			{
				if (device != null)
				{
					try
					{
						device.disconnect();
					}
					catch (DebugException e)
					{
						// Reading the name can fail as well. Errors are logged rather than thrown,
						// so the remaining devices are still disconnected.
						String deviceName = "<unknown>";
						try
						{
							deviceName = device.getName();
						}
						catch (DebugException e1)
						{
							// ignore
						}

						m_Log.error(new DebugException(Messages.DISCONNECTION_FAILED.format(deviceName), e));
					}
				}
			}

			// Devices whose disconnect failed are dropped from the map too.
			m_ConnectedDevices.clear();
		}
	}

	/**
	 * @return the core definition, or <code>null</code> if none was loaded
	 */
	@Override
	public ICoreDefinition getCoreDefinition()
	{
		return m_coreDefinition;
	}

	/**
	 * @return the features, or <code>null</code> if none were loaded
	 */
	@Override
	public IFeatures getFeatures()
	{
		return m_features;
	}

	/**
	 * Register a new connected device in the device list.
	 * 
	 * @param deviceNb the device # to register
	 * @param deviceConnection the connection to register
	 */
	@Override
	public void registerTargetConnection(int deviceNb, TargetDevice deviceConnection)
	{
		synchronized (m_ConnectedDevices)
		{
			// A second registration with the same number replaces the earlier connection.
			m_ConnectedDevices.put(deviceNb, deviceConnection);
		}
	}

	/**
	 * Unregister a connected device from the device list.
	 * 
	 * @param deviceNb the device # to unregister
	 */
	@Override
	public void unregisterTargetConnection(int deviceNb)
	{
		synchronized (m_ConnectedDevices)
		{
			m_ConnectedDevices.remove(deviceNb);
		}
	}

    @Override
	public IFlashProgrammer getFlashProgrammer(IFlashClient client) throws DebugException
	{
		// Without a flash configuration, callers get null rather than an exception.
		if (m_flashConfig == null)
		{
			return null;
		}

		try
		{
			// The callback looks up the DTSL connection each time the programmer asks for it, not
			// once at creation.
			return FlashProgrammerFactory.getProgrammer(m_flashConfig, new FlashPathResolver(getFlashProgrammerSearchDirs()), client, new IFlashClientServices() {
				@Override
				public IConnection getConnection()
				{
					return getDTSLConnection();
				}
			});
		}
		catch (FlashProgrammerException e)
		{
			throw new DebugException(Messages.FAILED_TO_GET_FLASH_PROGRAMMER, e);
		}
	}

	/**
	 * Gets the flash program search directories
	 * used by {@link PathResolver}.
	 * 
	 * @return the flash programmer search dirs
	 */
	protected List<File> getFlashProgrammerSearchDirs()
	{
		List<File> searchDirs = new ArrayList<File>();

		// Without a database the list is empty.
		if (m_cdb != null)
		{
			// Add the Flash subdirectory of each CCDB root directory.
			for (File fileSystemRoot : m_cdb.getFileSystemRoots())
			{
				// For example, roots A and B give [B/Flash, A/Flash]. The flash folders are then
				// appended in the order given, after the reverse, so they are not reordered.
				File flashDir = new File(fileSystemRoot, "Flash");
				if (flashDir.exists() && flashDir.isDirectory())
				{
					searchDirs.add(flashDir);
				}
			}

			// Reverse order of roots.
			Collections.reverse(searchDirs);

			for (File flashFolder : m_cdb.getFlashFolders())
			{
				if (flashFolder.exists() && flashFolder.isDirectory())
				{
					searchDirs.add(flashFolder);
				}
			}
		}

		return searchDirs;
	}

	/**
	 * Path resolver for flash configurations.
	 *
	 */
	static class FlashPathResolver extends PathResolver
	{
		/**
		 * The constructor.
		 * 
		 * @param searchDirs the search directories
		 */
		public FlashPathResolver(List<File> searchDirs)
		{
			super("FDB://", searchDirs);
		}

		/**
		 * Attempts to resolve a given flash programmer path.
		 * 
		 * @param programmerPath the given flash programmer path
		 * @return the resolved flash programmer file
		 */
		@Override
		public File resolve(String programmerPath)
		{
			String filePath = programmerPath;

			// Test for flash programmers on remote webapis server.
			if (RemoteFileHelper.isRemotePath(programmerPath))
			{
				// If the remote fetch fails, the original path is passed on unchanged to the base
				// resolver.
				try
				{
					File remoteFile = RemoteFileHelper.getRemoteFile(programmerPath);
					filePath = remoteFile.getAbsolutePath();
				}
				catch (IOException e)
				{
					// Failed to read remote programmer.
				}
			}

			return super.resolve(filePath);
		}
		
		@Override
		public List<File> getSearchDirs()
		{
			return super.getSearchDirs();
		}
	}
	
}
