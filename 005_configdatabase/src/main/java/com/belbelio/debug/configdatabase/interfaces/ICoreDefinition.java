package com.belbelio.debug.configdatabase.interfaces;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;

import java.util.Set;

public interface ICoreDefinition extends IRegisterList, ITaxonomy
{
	public IArchitecture getArchitecture();

	/**
	 * IDetails also declares getName through IRegisterList, so one implementation serves both.
	 */
	public String getName();
	/**
	 * Unlike the other getters, fetching the memory map may throw.
	 */
	public IMemoryMap getMemoryMap() throws ConfigDatabaseException;
	public void setAddressSpaces(Set<IAddressSpace> spaces);

	public enum Series
	{
		A,
		R,
		M;
	}

	public Series getSeries();
	
	/**
	 * Gets the internal name of the core.
	 * @return internal name of the core
	 */
	public String getInternalName();
}
