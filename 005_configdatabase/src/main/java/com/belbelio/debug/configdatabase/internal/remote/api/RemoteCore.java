/*
 * Core taxonomy entry exposed as ICoreDefinition, with extra fields from RemoteCoreData.
 * postFetched links the core to an architecture by matching each "/architecture" component path
 * against the taxonomy ids of the standard ARM architecture list. Names, description and series
 * come from the fetched data. Filter, registers, register lists and memory map return null.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;

import java.util.List;
import java.util.Set;

public class RemoteCore extends RemoteTaxonomy<RemoteCoreData> implements ICoreDefinition {
	
	private IArchitecture architecture;

	@Override
	public void postFetched() throws RemoteConfigDatabaseException {
		// Every component and every standard architecture are checked without stopping, so the
		// last match wins; with no match, architecture stays null.
		for (String comp : getComponents()) {
			if (comp.startsWith("/architecture")) {
				for (IArchitecture arch : ARMArchitectures.standardArchitectures) {
					if (arch.getTaxonomyId().equals(comp)) {
						architecture = arch;
					}
				}
			}
		}
	}

	@Override
	public String getFilter() {
		return null;
	}

	@Override
	public List<IRegister> getRegisters() throws ConfigDatabaseException {
		return null;
	}

	@Override
	public List<IRegisterList> getRegisterLists() throws ConfigDatabaseException {
		return null;
	}

	@Override
	public boolean isReplaceable() {
		return false;
	}

	@Override
	public String getDescription() {
		return getDescription("en");
	}

	/**
	 * Canonical name and internal name read the same data field.
	 */
	@Override
	public String getCanonicalName() {
		return getData().getInternalName();
	}

	@Override
	public IArchitecture getArchitecture() {
		return architecture;
	}

	@Override
	public String getName() {
		return getTaxonomyName().getValue("en");
	}

	@Override
	public String getInternalName() {
		return getData().getInternalName();
	}

	@Override
	public IMemoryMap getMemoryMap() throws ConfigDatabaseException {
		return null;
	}

	@Override
	public void setAddressSpaces(Set<IAddressSpace> spaces) {
	}

	/**
	 * Only "M" and "R" are recognised; any other string falls back to Series.A. A series missing
	 * from the data makes equals throw a NullPointerException.
	 */
	@Override
	public Series getSeries() {
		String series = getData().getSeries();
		if (series.equals("M")) {
			return Series.M;
		} else if (series.equals("R")) {
			return Series.R;
		} else {
			return Series.A;
		}
	}

}
