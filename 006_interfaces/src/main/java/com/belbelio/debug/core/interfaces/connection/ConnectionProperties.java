package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;

import java.io.File;
import java.util.List;

/**
 * The basic connection properties.
 */
public class ConnectionProperties extends SimpleProperties {

	/** property describing the connection name attached to this connection type */
	public static final PropertyKey<String> NAME = new PropertyKey<String>("name"); //$NON-NLS-1$

	/** property describing the configuration file */
	public static final PropertyKey<String> CONFIGURATION = new PropertyKey<String>("config_file"); //$NON-NLS-1$

	/** Target connection object */
	public static final PropertyKey<ITargetConnection> TARGET_CONNECTION = new PropertyKey<ITargetConnection>("targetConnection"); //$NON-NLS-1$

	/** whether to stop the target on connect */
	public static final PropertyKey<Boolean> STOP_ON_CONNECT = new PropertyKey<Boolean>("stopOnConnect"); //$NON-NLS-1$

	/** property identifying the operating system abstraction */
	public static final PropertyKey<IOperatingSystemAbstraction> OPERATING_SYSTEM = new PropertyKey<IOperatingSystemAbstraction>("operatingSystem"); //$NON-NLS-1$

	/** address to connect to */
	public static final PropertyKey<String> ADDRESS = new PropertyKey<String>("address"); //$NON-NLS-1$

	/** program/image file */
	public static final PropertyKey<File> IMAGE = new PropertyKey<File>("image"); //$NON-NLS-1$

	/** Configuration database Xml file */
	public static final PropertyKey<String> CDB_XML_FILE = new PropertyKey<String>("cdbXMLFile"); //$NON-NLS-1$

	/** Configuration database compiled file */
	public static final PropertyKey<String> CDB_COMPILED_FILE = new PropertyKey<String>("cdbCompiledFile"); //$NON-NLS-1$

	/** Configuration database platform */
	public static final PropertyKey<String> CDB_PLATFORM_KEY = new PropertyKey<String>("cdbPlatformKey"); //$NON-NLS-1$

	/** Configuration database project type */
	public static final PropertyKey<String> CDB_PROJECT_TYPE_KEY = new PropertyKey<String>("cdbProjectTypeKey"); //$NON-NLS-1$

	/** Configuration database execution env */
	public static final PropertyKey<String> CDB_EXECUTION_ENV_KEY = new PropertyKey<String>("cdbExecEnvKey"); //$NON-NLS-1$

	/** Configuration database debug activity key */
	public static final PropertyKey<String> CDB_DEBUG_ACTIVITY_KEY = new PropertyKey<String>("cdbDebugActivityKey"); //$NON-NLS-1$

	/** System register files search directories */
	public static final PropertyKey<List<File>> SFR_SEARCH_DIRS = new PropertyKey<List<File>>("sfrSearchDirs"); //$NON-NLS-1$

	/** String describing the build date time */
	public static final PropertyKey<String> DATE_STRING = new PropertyKey<String>("BuildDateString"); //$NON-NLS-1$

	/** File reference to RDDI search path */
	public static final PropertyKey<File> RDDI_SEARCH_PATH = new PropertyKey<File>("rddiSearchPath"); //$NON-NLS-1$

	/** Name of RDDI Library property */
	public static final PropertyKey<String> RDDI_LIBRARY = new PropertyKey<String>("rddiLibrary"); //$NON-NLS-1$

	/** Settings registry */
	public static final PropertyKey<ISettingsRegistry> SETTINGS_REGISTRY = new PropertyKey<ISettingsRegistry>("settingsRegister"); //$NON-NLS-1$

	/** Property containing the toolkit */
	public static final PropertyKey<String> TOOLKIT = new PropertyKey<String>("toolkit"); //$NON-NLS-1$

}
