package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.internal.RegisterList;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is one of the classes based on the builder pattern produced by the SAX parser. 
 * Holds all basic information about a core, with references to all other relevant information about that core.
 */
public class InternalCoreDefinition implements ICoreDefinition
{
	/**
	 * Set only through setParsed. Until it is true, every register or memory-map access runs phase
	 * 2 again.
	 */
	private boolean performedPhase2Parse = false;
	private Phase2ParsedData data;
	private String name;
	private String internalName;

	// architecture looked up from its name given in the 1st phase
	private IArchitecture arch;
	/**
	 * Package-visible so other classes in this parser package can reach the file directly.
	 */
	File definitionFile;
	Series coreSeries;
	
	private List<File> dbRootDirectories; /** The database roots. */
	
	private String taxonomyId;
	private Map<String, String> descriptions;
	private URL image;
	
	InternalCoreDefinition(String name, String internalName, String architectureName, String taxonomyId)
	{
		this.name = name;
		this.internalName = internalName;
		this.taxonomyId = taxonomyId;
		// The architecture is resolved once, at construction.
		this.arch = lookupArchitecture(architectureName);
		definitionFile = null;
		data = new Phase2ParsedData();
		dbRootDirectories = null;
	}
	
	private IArchitecture lookupArchitecture(String architectureName)
	{
		// architectureName must not be null. Names are matched exactly, and any unlisted name
		// gives ARM_UNKNOWN instead of failing.
		if(architectureName.equals("ARMv4"))
		{
			return ARMArchitectures.ARM_V4;
		}
		else if(architectureName.equals("ARMv4T"))
		{
			return ARMArchitectures.ARM_V4T;
		}
		else if(architectureName.equals("ARMv5T"))
		{
			return ARMArchitectures.ARM_V5T;
		}
		else if(architectureName.equals("ARMv5TE"))
		{
			return ARMArchitectures.ARM_V5TE;
		}
		else if(architectureName.equals("ARMv5TEJ"))
		{
			return ARMArchitectures.ARM_V5TEJ;
		}
		else if(architectureName.equals("ARMv6"))
		{
			return ARMArchitectures.ARM_V6;
		}
		else if(architectureName.equals("ARMv6K"))
		{
			return ARMArchitectures.ARM_V6K;
		}
		else if(architectureName.equals("ARMv6KZ"))
		{
			return ARMArchitectures.ARM_V6KZ;
		}
		else if(architectureName.equals("ARMv6M"))
		{
			return ARMArchitectures.ARM_V6M;
		}
		else if(architectureName.equals("ARMv6T2"))
		{
			return ARMArchitectures.ARM_V6T2;
		}
		else if(architectureName.equals("ARMv7A"))
		{
			return ARMArchitectures.ARM_V7A;
		}
		else if(architectureName.equals("ARMv7AV"))
		{
			return ARMArchitectures.ARM_V7AV;
		}
		else if(architectureName.equals("ARMv7M"))
		{
			return ARMArchitectures.ARM_V7M;
		}
		else if(architectureName.equals("ARMv7R"))
		{
			return ARMArchitectures.ARM_V7R;
		}
		else if(architectureName.equals("GDBServer"))
		{
			return ARMArchitectures.ARM_GDBSERVER;
		}
		else if(architectureName.equals("GDBServer64"))
		{
			return ARMArchitectures.ARM_GDBSERVER64;
		}
		else if(architectureName.equals("ARMv8"))
		{
			return ARMArchitectures.ARM_V8;
		}
		return ARMArchitectures.ARM_UNKNOWN;
	}

	/**
	 * Method that returns a list of IRegister objects. Makes sure that a phase 2 parse has been performed 
	 * before returning the value. 
	 * @return List of IRegister objects.
	 * @throws ConfigDatabaseException
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("NP_UNWRITTEN_FIELD")
	public List<IRegister> getRegisters() throws ConfigDatabaseException
	{
		performPhase2Parse();
		return data.getRootRegisterList().getRegisters(); 
	}
	
	
	/**
	 * Method that returns a list of IRegisterList objects. Makes sure that a phase 2 parse has been performed.
	 * @return A list of IRegisterList objects
	 * @throws ConfigDatabaseException
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("NP_UNWRITTEN_FIELD")
	public List<IRegisterList> getRegisterLists() throws ConfigDatabaseException
	{
		performPhase2Parse();
		return data.getRootRegisterList().getRegisterLists(); 
	}
	
	/**
	 * Method that performs a phase 2 parse, if one has not already been performed.
	 * @throws ConfigDatabaseException
	 */
	private void performPhase2Parse() throws ConfigDatabaseException
	{
		// Each attempt starts from a fresh data object. If setParsed(true) is not called, the next
		// access parses again from empty data.
		if (!performedPhase2Parse)
		{
			data = new Phase2ParsedData();
			// dbRootDirectories is null unless setDatabaseRoots was called first.
			Phase2Parser.parse(this, dbRootDirectories); // parse is performed on 'this' object i.e. a ICoreDefinition object 
		}
	}
	
	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getDescription()
	 */
	@Override
	public String getDescription()
	{
		// Always null here. Localised text is available through getDescription(String).
		return null;
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getCanonicalName()
	 */
	@Override
	public String getCanonicalName()
	{
		// The canonical name is the internal name.
		return internalName;
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getArchitecture()
	 */
	@Override
	public IArchitecture getArchitecture()
	{
		return arch;
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}
	
	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getInternalName()
	 */
	@Override
	public String getInternalName()
	{
		return internalName;
	}

	/**
	 * Method to return the root register list for this core. Means other classes do not need to 
	 * use the getter for the underlying data and call it themselves in order to obtain the
	 * required register list.
	 * @return Register list for this core.
	 */
	RegisterList getRootRegisterList()
	{
		return data.getRootRegisterList();
	}
	
	/**
	 * Set the definition file for this object. 
	 * @param coreDefinitionFile - a File object representing the core definition file.
	 */
	void setDefinitionFile(File coreDefinitionFile)
	{
		this.definitionFile = coreDefinitionFile;
	}
	
	/**
	 * Method to return the stored definition file File object. 
	 * @return a File object representing the core definition file associated with this instance.
	 */
	File getDefinitionFile()
	{
		return this.definitionFile;
	}
	
	/**
	 * Method to add a memory region to this object. Delegates directly to the controlled Phase2ParsedData 
	 * object, which in turn delegates to the controlled MemoryMap object. 
	 * @param region - the IMemoryRegion object that is being added to this structure.
	 */
	public void addMemoryRegion(IMemoryRegion region)
	{
		// This writes into the current data without triggering phase 2. A later first parse
		// replaces data, so regions added earlier are not kept.
		data.getMemoryMap().addRegion(region);
	}

	/**
	 * Method to return memory map associated with this core. Delegates directly to the controlled 
	 * Phase2ParsedData object.
	 * @return IMemoryMap object that stored this class's memory map.
	 */
	@Override
	public IMemoryMap getMemoryMap() throws ConfigDatabaseException
	{
		performPhase2Parse();
		return data.getMemoryMap();
	}
	
	/**
	 * Method to return the Series type that this core definition has been defined to be part of.
	 * @return enum of type Series.
	 */
	@Override
	public Series getSeries()
	{
		return coreSeries;
	}

	/**
	 * Method to set the Series type of the core, as obtained by the phase 1 parser.
	 * @param series Series object for this core.
	 */
	void setSeries(Series series)
	{
		this.coreSeries = series;
	}
	
	/**
	 * Method to set whether a successful phase 2 parse has taken place.
	 * @param succesfullParse true if a successful phase 2 parse has been performed, otherwise false;
	 */
	void setParsed(boolean succesfullParse)
	{
		this.performedPhase2Parse = succesfullParse;
	}

	/**
	 * Sets the database roots used by the phase 2 parse.
	 * @param dbRoots List of File objects representing the database roots.
	 */
	void setDatabaseRoots(List<File> dbRoots)
	{
		this.dbRootDirectories = dbRoots;
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getFilter()
	 */
	@Override
	public String getFilter()
	{
		// Core definitions always have an empty filter.
		return  "";
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#isReplaceable()
	 */
	@Override
	public boolean isReplaceable()
	{
		return false;
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getTaxonomyId()
	 */
	@Override
	public String getTaxonomyId() {
		return taxonomyId;
	}
	
	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getDescription(java.lang.String)
	 */
	@Override
	public String getDescription(String lang) throws ConfigDatabaseException {
		// Lookup order is the requested language, then "en". The result is null when neither
		// exists or no descriptions were set.
		if(descriptions == null)
			return null;
		String description = descriptions.get(lang);
		if(description == null)
		{
			// This branch dereferences lang, so lang must not be null when its entry is absent.
			if(!lang.equals("en"))
			{
				description = descriptions.get("en");
			}
		}
		return description;
	}
	
	public void setDescriptions(Map<String, String> descriptions) {
		// The map is stored by reference.
		this.descriptions = descriptions;
	}
	
    /*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getImage()
	 */
	@Override
	public URL getImage() {
		return image;
	}

	public void setImage(URL image) {
		this.image = image;
	}
	
	/**
	 * A plain definition holds no TCFs, so address spaces have no effect on it.
	 */
	@Override
	public void setAddressSpaces(Set<IAddressSpace> spaces)
	{
		// doesn't do anything because there's nothing to set!
	}	
}
