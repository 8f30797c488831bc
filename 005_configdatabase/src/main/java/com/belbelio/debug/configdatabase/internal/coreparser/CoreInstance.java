package com.belbelio.debug.configdatabase.internal.coreparser;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IMemoryRegion;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.internal.CoreExtensionInfo;
import com.belbelio.debug.configdatabase.internal.tcfparser.TargetConfiguration;
import com.belbelio.debug.configdatabase.internal.tcfparser.TargetConfigurationFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class is used to represent a valid core-TCF combination. That is, it is not possible to obtain
 * instances of this class except via the CoreFactory class.
 * 
 */
public class CoreInstance implements ICoreDefinition
{
	private ICoreDefinition coreDef;
	private List<IRegisterList> registerLists;
	private Collection<CoreExtensionInfo> boardDefs;
	private TargetConfigurationFactory tcfFactory;
	private IMemoryMap memoryMap;
	/**
	 * Set whenever the next getRegisterLists or getMemoryMap must rebuild from the TCFs. That
	 * happens when a TCF is missing, when address spaces are absent or empty, or when they have
	 * changed.
	 */
	private boolean tcfsNeedReparsing = false;
	private Set<IAddressSpace> addressSpaces;
    
	/**
	 * Constructor.
	 * @param cd - the core definition for this instance
	 * @param boardDefs - collection of CoreExtensionInfo objects 
	 * @param dbRoots - List of File objects representing the database roots to search for TCFs
	 */
	CoreInstance(ICoreDefinition cd, Collection<CoreExtensionInfo> boardDefs, List<File> dbRoots)
	{
		this.coreDef = cd;
		// The collection is kept by reference, not copied.
		this.boardDefs = boardDefs;
		this.tcfFactory = new TargetConfigurationFactory(dbRoots);
		// With an empty set no TCF is read, and only the core definition's own lists and map are
		// returned. This lasts until setAddressSpaces supplies a non-empty set.
		this.addressSpaces = Collections.emptySet(); // no address spaces initially
	}

	/**
	 * Method to return the filter for this core. Calls corresponding method of underlying ICoreDefinition.
	 * @return String containing the filter.
	 */
	@Override
	public String getFilter()
	{
		return coreDef.getFilter();
	}

	/**
	 * Method to return the list of core registers for this class. Calls corresponding method of 
	 * underlying ICoreDefinition.
	 * @return List of IRegister objects for this core.
	 * @throws ConfigDatabaseException
	 */
	@Override
	public List<IRegister> getRegisters() throws ConfigDatabaseException
	{
		return coreDef.getRegisters();
	}

	/**
	 * Method to return the list of core register lists for this core instance. If this list has not been
	 * parsed yet, or if the address space information has changed since the last parse, the TCF is parsed. 
	 * @return List of IRegisterList objects for this core.
	 * @throws ConfigDatabaseException
	 */
	@Override
	public List<IRegisterList> getRegisterLists() throws ConfigDatabaseException
	{
		// While the flag stays set, every call rebuilds. With no address spaces, that means each
		// call re-reads the base lists.
		if (registerLists == null || tcfsNeedReparsing)
		{
			readBoardDefinitions();
		}
		return registerLists;
	}
	
	/**
	 * Method to query whether this core is replaceable.
	 * @return always returns false - a CoreInstance is not replaceable.
	 */
	@Override
	public boolean isReplaceable()
	{
		return false;
	}

	/**
	 * Reads the board definitions listed in the boardDef collection, adding the register list and
	 * memory regions of each TCF to those of the underlying ICoreDefinition.
	 */
	private void readBoardDefinitions() throws ConfigDatabaseException
	{
		// This starts from a copy, so appending TCF register lists leaves the definition's own
		// list unchanged.
		registerLists = new ArrayList<IRegisterList>(coreDef.getRegisterLists());
		// A package MemoryMap is copied as well, so regions added below leave the definition's
		// own map unchanged.
		memoryMap = coreDef.getMemoryMap();
		if (memoryMap instanceof MemoryMap)
		{
			MemoryMap copy = new MemoryMap();
			for (IMemoryRegion region : memoryMap.getMemoryRegions())
			{
				copy.addRegion(region);
			}
			memoryMap = copy;
		}
	
		// Cleared before the loop. Any missing TCF, or one that still needs reparsing, sets it
		// again.
		tcfsNeedReparsing = false;
		for (CoreExtensionInfo extInfo : boardDefs)
		{
			TargetConfiguration tcf = tcfFactory.getTargetConfiguration(extInfo.boardID);
			if (tcf != null && addressSpaces != null && !addressSpaces.isEmpty()) 
			{
				// in order to reduce the number of parsings required only parse TCF if it has not yet been parsed OR, if its
				// prefixes have to change (which happens when the address spaces are updated for this core) 
				if(tcf.isReparsingRequired())
				{
					// Prefixes and address spaces are applied only here, and only when the TCF
					// reports that it needs reparsing.
					tcf.readTargetConfiguration(extInfo.prefix, addressSpaces, extInfo.isReplaceable);
					
				}
				tcfsNeedReparsing |= tcf.isReparsingRequired();
				registerLists.add(tcf.getRegisterList());
				// Regions can only be merged into the package MemoryMap, because addRegion is not
				// part of IMemoryMap.
				if(memoryMap instanceof MemoryMap)
				{
					for(IMemoryRegion region : tcf.getMemoryMap().getMemoryRegions())
					{
						((MemoryMap)memoryMap).addRegion(region); 
					}
				}
			}
			else
			{
				// no TCF or no address spaces yet, so we don't know what to tell the tcf; make sure we return this as needing reparsing
				tcfsNeedReparsing = true;
			}
		}
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return coreDef.getDescription();
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getCanonicalName()
	 */
	@Override
	public String getCanonicalName()
	{
		return coreDef.getCanonicalName();
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getArchitecture()
	 */
	@Override
	public IArchitecture getArchitecture()
	{
		return coreDef.getArchitecture();
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getName()
	 */
	@Override
	public String getName()
	{
		return coreDef.getName();
	}
	
	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getInternalName()
	 */
	@Override
	public String getInternalName()
	{
		return coreDef.getInternalName();
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getMemoryMap()
	 */
	@Override
	public IMemoryMap getMemoryMap() throws ConfigDatabaseException
	{
		if (memoryMap == null || tcfsNeedReparsing)
		{
			readBoardDefinitions();
		}
		return memoryMap;
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getSeries()
	 */
	@Override
	public Series getSeries()
	{
		return coreDef.getSeries();
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getTaxonomyId()
	 */
	@Override
	public String getTaxonomyId() {
		return coreDef.getTaxonomyId();
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getDescription(java.lang.String)
	 */
	@Override
	public String getDescription(String lang) throws ConfigDatabaseException {
		return coreDef.getDescription(lang);
	}

	/*
	 * @see com.belbelio.debug.configdatabase.interfaces.ICoreDefinition#getImage()
	 */
	@Override
	public URL getImage() {
		return coreDef.getImage();
	}
	
	@Override
	public void setAddressSpaces(Set<IAddressSpace> newAddressSpaces)
	{
		// This is a reference comparison. An equal but distinct set still marks TCFs for
		// reparsing.
		if(addressSpaces == newAddressSpaces)
			return; // same set, nothing has changed
		addressSpaces = newAddressSpaces;
		for (CoreExtensionInfo extInfo : boardDefs)
		{
			TargetConfiguration tcf = tcfFactory.getTargetConfiguration(extInfo.boardID);
			// Only TCFs with a prefix depend on the address spaces. The others keep their parsed
			// state.
			if(tcf != null && tcf.hasPrefixSpecified())
			{
				tcf.reparsingRequired();
				tcfsNeedReparsing = true;
			}
		}
	}

}
