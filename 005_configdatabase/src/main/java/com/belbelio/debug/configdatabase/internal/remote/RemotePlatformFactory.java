/*
 * Merges vendors, platforms and cores from remote config databases into the local manufacturer
 * model. readPlatforms queries one database URL for its vendors, then its taxonomy for each
 * vendor's platforms, and records each platform both on its manufacturer and in a name index.
 * getPlatformByName reads that index, so lookups find a platform only after readPlatforms has
 * added it. getCores queries every URL given to setURLs. Both methods do nothing unless
 * RemoteDBHelper.getEnableRemoteDBs reports remote databases as enabled.
 */
package com.belbelio.debug.configdatabase.internal.remote;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.internal.Manufacturer;
import com.belbelio.debug.configdatabase.internal.ManufacturerMap;
import com.belbelio.debug.configdatabase.internal.PlatformFactory;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteDBAPI;
import com.belbelio.debug.configdatabase.internal.remote.api.RemotePlatform;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteVendor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for populating the "manufacturers" map with the appropriate data (in this case remote platforms,cores)
 * 
 */
public class RemotePlatformFactory {
	/**
	 * Read only by getCores; while null, getCores returns an empty set.
	 */
	private List<URL> urls;

	public void setURLs(List<URL> urls) {
		this.urls = urls;
	}

	public List<URL> getURLs() {
		return this.urls;
	}

	/**
	 * Filled only by readPlatforms; each platform is stored under two keys, its fully qualified
	 * name and its vendor-based long name.
	 */
	private Map<String, IPlatform> platformsByName;

	public RemotePlatformFactory() {
		platformsByName = new HashMap<String, IPlatform>();
	}

	/**
	 * Populate the manufacturers map with the platforms of the remote database
	 * 
	 * @param manufacturers2
	 * @param url
	 * @param binaryCacheRootDir
	 * @throws ConfigDatabaseException
	 */
	public void readPlatforms(ManufacturerMap<String, Manufacturer> manufacturers2, URL url, File binaryCacheRootDir) throws ConfigDatabaseException {
		// When disabled, the map and the name index are left untouched and no network call is
		// made.
		if (RemoteDBHelper.getEnableRemoteDBs() == false) {
			return;
		}

		RemoteDBAPI remote = new RemoteDBAPI(url);
		RemoteVendor[] vendors = remote.getVendorService().list();

		for (RemoteVendor rVendor : vendors) {
			// An existing manufacturer with the same default name is reused, so remote platforms
			// join that manufacturer's entry instead of replacing it.
			Manufacturer currentManufacturer = manufacturers2.get(rVendor.getDefaultName());

			if (currentManufacturer == null) {
				currentManufacturer = new Manufacturer(rVendor.getDefaultName());
				manufacturers2.put(rVendor.getDefaultName(), currentManufacturer);
			}
			// find platforms
			RemotePlatform[] platforms = remote.getTaxonomyService().listPlatforms(rVendor.getUrlPart());
			for (RemotePlatform platform : platforms) {
				currentManufacturer.addPlatform(platform);
				platformsByName.put(platform.getFullyQualifiedName(), platform);
				String cleanName = PlatformFactory.makePlatformLongName(rVendor.getDefaultName(), platform.getName());
				// A later platform with the same key overwrites an earlier one, including one from
				// another vendor or URL.
				platformsByName.put(cleanName, platform);
			}
		}
	}

	/**
	 * @param name
	 * @return Platform by its name
	 */
	public IPlatform getPlatformByName(String name) {

		// Returns null for an unknown name.
		return platformsByName.get(name);
	}

	/**
	 * @return Remote cores
	 * @throws RemoteConfigDatabaseException
	 */
	public Collection<? extends ICoreDefinition> getCores() throws RemoteConfigDatabaseException {
		// The set drops cores that compare equal, for example one listed by several URLs.
		Set<ICoreDefinition> cores = new HashSet<ICoreDefinition>();
		if (RemoteDBHelper.getEnableRemoteDBs() == true && this.urls != null) {
			for (URL url : urls) {
				RemoteDBAPI remote = new RemoteDBAPI(url);
				RemoteVendor[] vendors = remote.getVendorService().list();

				for (RemoteVendor rVendor : vendors) {
					for (ICoreDefinition core : remote.getTaxonomyService().listCores(rVendor.getUrlPart())) {
						cores.add(core);
					}
				}
			}
		}
		return cores;
	}

	/**
	 * Flash folders are not available from remote databases.
	 * 
	 * @return an empty list
	 */
	public Collection<? extends File> getFlashFolders() {

		// A new, modifiable list is returned on each call.
		return new ArrayList<File>();

	}

}
