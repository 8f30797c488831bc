package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IToolkitProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Manufacturer {
	/**
	 * The unfiltered set of platforms. 
	 */
	private Map<String, IPlatform> platforms = new HashMap<String, IPlatform>();
	/**
	 * Platforms that are accessible via a member alias string. 
	 */
	private Map<String, IPlatform> platformAliases = new HashMap<String, IPlatform>();
	/**
	 *  The toolkit provider for the current context. Can be null, in which 
	 *  case no filtering will be applied.
	 */
	private IToolkitProvider toolkitProvider;
	/**
	 * The filtered set of platform names, mapping user visible names to internal names. 
	 * This is populated when a client asks for the set of platforms, and
	 * used to stop attempting to access unfiltered platforms. 
	 */
	private Map<String, String> filteredPlatformNames = new HashMap<String, String>();
	private String name;

	public Manufacturer(String _name) {
		name=_name;
	}	

	Collection<String> getPlatforms() {
		// The filtered map is cleared and rebuilt on every call. A copy of the names is returned,
		// so a later call does not change what earlier callers hold.
		synchronized (filteredPlatformNames) {
			filteredPlatformNames.clear();
			for (IPlatform p: platforms.values()) {
				if (p != null) {
					// expect a null toolkit provider if none of the
					// toolkits have been found in the platform database
					if (toolkitProvider == null || toolkitProvider.providesUnrestrictedPlatformSet()
							|| toolkitProvider.getToolkitIDs().isEmpty()) {
						// Keys are display names and values are internal names. If two platforms
						// share a display name, only the last one met in HashMap order survives.
						filteredPlatformNames.put(p.getName(), p.getInternalName());
					} else {
						for (String id : toolkitProvider.getToolkitIDs()) {
							// A platform is kept if it lists at least one of the provider's
							// toolkit IDs. Matching more than one just writes the same entry
							// again.
							if (p.getToolkits().contains(id))
								filteredPlatformNames.put(p.getName(), p.getInternalName());
						}
					}
				}
			}
			return new HashSet<String>(filteredPlatformNames.keySet());
		}
	}	
	
	/**
	 * As per {@link #getPlatforms()} but does not do any filtering according
	 * to toolkits. 
	 * @return the set of all available platforms, as opposed to the set 
	 * available under the current toolkit set. 
	 */
	public Collection<String> getAllUnfilteredPlatforms() {
		Set<String> platformNames = new HashSet<String>();
		for (Map.Entry<String, IPlatform> entry: platforms.entrySet()) {
			// Keys on display names, so platforms with the same name appear once. Aliases are not
			// included.
			platformNames.add(entry.getValue().getName());
		}		
		return platformNames;
	}
	
	
	void setDisplayName(String newName) {
		name=newName;
	}
	
	public void addPlatform(IPlatform platform) {
		platforms.put(platform.getInternalName(), platform);
	}	
	
	boolean containsPlatform(String key)
	{
		return platforms.containsKey(key);
	}
	
	/**
	 * @param key
	 * @return the platform corresponding to the key, if any. No filtering
	 * for toolkits. 
	 */
	public IPlatform getPlatformUnfiltered(String key) {
		// The internal name is tried first, then the alias display names.
		IPlatform p = platforms.get(key);
		if (p == null) {
			p = platformAliases.get(key);
		}
		return p;
	}
	
	/**
	 * @param key
	 * @return the platform corresponding to the key, or null if there is none.
	 * @throws ConfigDatabaseException if the platform exists but is not available
	 * under the current toolkit filtering.
	 */
	IPlatform getPlatform(String key) throws ConfigDatabaseException {
		IPlatform p = getPlatformUnfiltered(key);
		synchronized (filteredPlatformNames) {
			// An empty map also occurs when filtering left nothing, so in that case filtering runs
			// again on every call.
			if (filteredPlatformNames.isEmpty()) {
				// this will trigger a filtering of all the platforms
				getPlatforms();
			}
			// The key passes if it equals a visible display name or an internal name. An unknown
			// key returns null without an exception. A key found only through an alias passes only
			// if it is also one of those names.
			if (p != null && 
				(filteredPlatformNames.keySet().contains(key)==false
				&& filteredPlatformNames.values().contains(key)==false)) 
			{
				throw new ConfigDatabaseException(Messages.PLATFORM_NOT_PART_OF_TOOLKIT.format(name, key));
			}
		}
		return p;
	}	

	String getDisplayName() {
		return name;
	}
	
	void addPlatformAlias(String internalName, String displayName) {
		// The platform is resolved when this is called, so it must be added first. Otherwise null
		// is stored under the alias.
		platformAliases.put(displayName,getPlatformUnfiltered(internalName));
	}		

	void setToolkitProvider(IToolkitProvider toolkitProvider) {
		// Does not refilter. The old filtered names stay until the next getPlatforms call, or
		// until the map is found empty.
		this.toolkitProvider = toolkitProvider;		
	}
}
