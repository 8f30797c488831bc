package com.belbelio.debug.configdatabase.interfaces;

import com.belbelio.debug.configdatabase.internal.remote.api.RemoteConfigDatabaseException;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public interface IConfigDatabase
{
	/**
	 * @deprecated use {@link #getPlatformDisplayNames(String)} and {@link #getPlatformName(String, String)}
	 */
	@Deprecated
	Iterable<String> getPlatformNames() throws ConfigDatabaseException;

	Collection<String> getManufacturers() throws ConfigDatabaseException;

	/**
	 * Takes a manufacturer from getManufacturers; pass a result to getPlatformName to get the name
	 * used for lookup.
	 */
	Collection<String> getPlatformDisplayNames(String manufacturer) throws ConfigDatabaseException;

	String getPlatformName(String manufacturer, String display) throws ConfigDatabaseException;

	/**
	 * Takes one combined manufacturer-and-platform string, not two separate arguments.
	 */
	IPlatform getPlatform(String manufacturerAndPlatform) throws ConfigDatabaseException;

	/**
	 * @return get all of the file system roots.
	 */
	List<File> getFileSystemRoots();

	String getDefaultPlatformName() throws ConfigDatabaseException;

	String getParserLog();

	List<ICoreDefinition> getAllKnownCores();

	String getManufactureDisplayName(String vendor);

	/**
	 * @return The set of SOC names known to the database.
	 * @throws ConfigDatabaseException
	 */
	Set<String> getSoCs() throws ConfigDatabaseException;

	/**
	 * Provides a set of Toolkit IDs that restricts the set of platforms provided by the Configuration Database.
	 */
	void setToolkitProvider(@Nonnull IToolkitProvider provider) throws ConfigDatabaseException;

	/**
	 * Unlike the other lookups, this declares RemoteConfigDatabaseException, so callers must
	 * handle that type.
	 */
	ISoC getSoC(String SoCName) throws RemoteConfigDatabaseException;

	List<File> getFlashFolders();

	List<IOSExtension> getOSExtensions() throws ConfigDatabaseException;

	IOSExtension getOSExtension(String id) throws ConfigDatabaseException;

}
