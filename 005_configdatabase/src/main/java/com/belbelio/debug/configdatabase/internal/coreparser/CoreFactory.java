package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.TaxonomyHelper;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.ISoC;
import com.belbelio.debug.configdatabase.internal.CoreExtensionInfo;
import com.belbelio.debug.configdatabase.internal.socparser.SoC;
import com.belbelio.debug.configdatabase.internal.socparser.SoCParserFacade;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsible for everything core related. Please use this one for reading in core definitions.
 */
public class CoreFactory
{
	private List<File> coreDirectories; /** A <code>List</code> of the paths to the core directories in the DB roots for this factory */
	private List<File> dbRoots; /** The database roots for this factory. */
	private Map<String, ICoreDefinition> coreDefinitions; /** Map of core definitions for this factory. */
	private Map<String, ICoreDefinition> coreInstances; /** Map of core instances for this factory. */
	private Map<String, ISoC> collectionOfSoCs; /** Map of SoCs for this factory. */
	private static Log m_log = LogFactory.getLog(CoreFactory.class);
	
	/**
	 * Constructor.
	 * @param rootPaths a List of paths to directories containing Core definitions.
	 */
	public CoreFactory(List<File> rootPaths)
	{
		setRootPaths(rootPaths);
	}

	/**
	 * Set the database root paths to the specified directory paths. If the given database root is invalid 
	 * (where its path does not exist or does not refer to a directory, or the database root does not contain
	 * a 'Cores' directory) then the root is ignored and processed no further. If no database roots are 
	 * specified, then no cores are available.
	 * @param rootPaths The root paths.
	 */
	private void setRootPaths(List<File> rootPaths)
	{
		// A null coreDefinitions means "not loaded yet". The next getCores or lookup then reloads
		// both the core and the SoC definitions.
		coreDefinitions = null;
		// All the given roots are kept here, including the ones skipped below. SoC parsing, the
		// core definitions and TCF lookup all receive this unfiltered list.
		dbRoots = rootPaths; 
		coreDirectories = new ArrayList<File>();
		for (File dbRoot : rootPaths)
		{
			// A root that is missing or is a plain file is skipped silently. So is a root without
			// a "Cores" directory. An empty list therefore yields no cores.
			if (dbRoot.exists() && dbRoot.isDirectory())
			{
				File coreDirectory = new File(dbRoot, "Cores");
				if(coreDirectory.exists() && coreDirectory.isDirectory())
					coreDirectories.add(coreDirectory); // add Cores directory in this DB root
			}
		}
	}

	/**
	 * Loads the core and soc definitions (phase 1 parsing)
	 */
	private void loadDefinitions()
	{
		//Load the core definitions
		loadCoreDefinitions();
		// SoCs are loaded together with cores. Callers test only coreDefinitions before reading
		// collectionOfSoCs.
		loadSocDefinitions();
	}
	
	/**
	 * Loads the soc definitions
	 * 
	 */
	private void loadSocDefinitions()
	{
		collectionOfSoCs = SoCParserFacade.readSoCsFromDatabases(dbRoots);
	}

	/**
	 *	Loads the core definitions (phase 1 parsing).
	 */
	private void loadCoreDefinitions()
	{
		// Both maps are replaced on every load, so any core instances cached earlier are dropped.
		coreDefinitions = new HashMap<String, ICoreDefinition>();
		coreInstances = new HashMap<String, ICoreDefinition>();
		
		// process core definitions in each database root
		for(File coreDirectory : coreDirectories)
		{
			FilenameFilter filenameFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					// Only regular files whose names end in ".xml" are accepted. The match is
					// case-sensitive, so ".XML" files are ignored.
					if (name.endsWith(".xml"))
					{
						File candidate = new File(dir,name);
						return candidate.isFile();
					}
					return false;
				}
			};
	
			// If two files give the same core name, the one parsed last replaces the earlier
			// entry. The order of File.listFiles is not specified.
			for (File coreDefinitionFile : coreDirectory.listFiles(filenameFilter))
			{
				// Phase1Parser is read through static getters, so its results must be taken right
				// after a successful parse and before the next one.
				if (Phase1Parser.parse(coreDefinitionFile))
				{
					String taxonomyId = Phase1Parser.getTaxonomyId();
					// A definition without a taxonomy id gets one built from "core", "arm" and the
					// core name.
					if(taxonomyId == null)
						taxonomyId = TaxonomyHelper.createTaxonomyUrl("core","arm",Phase1Parser.getName());
					InternalCoreDefinition cd = new InternalCoreDefinition(Phase1Parser.getName(),Phase1Parser.getInternalName(),Phase1Parser.getArchitectureName(),taxonomyId);
					cd.setSeries(Phase1Parser.getCoreSeries());
					cd.setDatabaseRoots(dbRoots);
					cd.setDefinitionFile(coreDefinitionFile);
					cd.setImage(Phase1Parser.getImage());
					cd.setDescriptions(Phase1Parser.getDescriptions());
					coreDefinitions.put(Phase1Parser.getName(),cd);
				}
			}

			
		}
	}
	
	/**
	 * Returns a unmodifiableCollection of ICoreDefinition
	 * 
	 * @return the real collection
	 */
	public Collection<ICoreDefinition> getCores()
	{
		if (coreDefinitions == null)
		{
			loadDefinitions();
		}
		// Callers get a read-only view of the current map's values, not a copy.
		return Collections.unmodifiableCollection(coreDefinitions.values());
	}
	
	/**
	 * Gets the ICoreDefinition for the specified core id.
	 * 
	 * @param name the name of the core id.
	 * @return the ICoreDefinition for the specified core id.
	 */
	private ICoreDefinition getCoreDefinition(String name)
	{
		if (coreDefinitions == null)
		{
			loadDefinitions();
		}
		return coreDefinitions.get(name);
	}

	/**
	 *  Get the core instance for the specified core definition id and extension information
	 *  
	 * @param defID - String core definition id, eg. Cortex_A9
	 * @param extInfo - Collection of CoreExtensionInfo objects
	 * 
	 * @return the ICoreDefinition for the specified core and target configuration file
	 */
	public ICoreDefinition getCoreInstance(String defID, Collection<CoreExtensionInfo> extInfo)
	{
		ICoreDefinition coreDef;
		String key;
		
		coreDef = getCoreDefinition(defID);
		if (coreDef == null)
		{
			m_log.warn(Messages.MISSING_CORE_DEFINITION.format(defID));
			return null;
		}
		
		ICoreDefinition coreInstance;
		// Instances are cached by core name plus board ids in the order given. The same core with
		// the same boards in the same order shares one instance and its parsed TCF state.
		key = getCoreInstanceKey(coreDef, extInfo);
		coreInstance = coreInstances.get(key);
		
		if (coreInstance == null)
		{
			// no instance yet exists for this core
			coreInstance = new CoreInstance(coreDef, extInfo, dbRoots);
			// A cached instance keeps the extension list it was first created with.
			coreInstances.put(key, coreInstance);
		}
		
		return coreInstance;
	}
	
	/**
	 * Generate a key for a specified core definition and Target Configuration File
	 * 
	 * @param core - ICoreDefinition
	 * @param extInfo - Collection of CoreExtensionInfo objects
	 * 
	 * @return String key for specified core definition and Target Configuration File
	 */
	private String getCoreInstanceKey(ICoreDefinition core, Collection<CoreExtensionInfo> extInfo)
	{
		// Example: core "Cortex_A9" with board ids "b1" and "b2" gives the key "Cortex_A9b1b2".
		StringBuilder key = new StringBuilder();
		key.append(core.getName());
		for (CoreExtensionInfo e : extInfo)
			key.append(e.boardID);
		return key.toString();
	}

	/**
	 * Get the core instance for a core of an SoC, combining the SoC core's extension information
	 * with the given extension information.
	 *
	 * @param socID The id of the SoC.
	 * @param socCoreID The id of the core within the SoC.
	 * @param extInfo Additional CoreExtensionInfo objects.
	 * @return the ICoreDefinition for the SoC core, or null if its core definition is missing.
	 * @throws ConfigDatabaseException if the SoC is missing or its core cannot be read.
	 */
	public ICoreDefinition getCoreInstance(String socID, String socCoreID, Collection<CoreExtensionInfo> extInfo) throws ConfigDatabaseException
	{
		// Loading is forced here because this overload reads collectionOfSoCs directly instead of
		// going through getCoreDefinition.
		if (coreDefinitions == null)
		{
			loadDefinitions();
		}
		ISoC soc = collectionOfSoCs.get(socID);
		if(soc == null)
		{
			m_log.warn(Messages.SOC_DEFINTION_MISSING.format(socID));
			// A missing SoC is both logged and thrown, unlike a missing core definition, which
			// only logs and returns null.
			throw new ConfigDatabaseException(Messages.SOC_DEFINTION_MISSING.format(socID));
		}
		SoC.SocCore core = null;
		
		try
		{
			core = soc.getSocCore(socCoreID);
			// The SoC core's own extension info comes first and the caller's after it. This order
			// also fixes the instance key.
			ArrayList<CoreExtensionInfo> allTCFs = new ArrayList<CoreExtensionInfo>(core.getExtensionInfo());
			allTCFs.addAll(extInfo);
			return getCoreInstance(core.getCoreDefinition(), allTCFs);
		}
		catch (ConfigDatabaseException e)
		{
			// The failure is rethrown with the SoC id in the message and the original as its
			// cause.
			throw new ConfigDatabaseException(Messages.SOC_PARSING_FAILED.format(socID), e);
		}
	}
}
