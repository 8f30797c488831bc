/*
 * Chip taxonomy entry exposed as ISoC. postFetched scans the taxonomy components and resolves the
 * first "/core" component through the taxonomy service. It stores that core as the chip's SoC
 * core, keyed by its path, then lets the superclass finish its own post-fetch work.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.ISoC;
import com.belbelio.debug.configdatabase.internal.socparser.SoC;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RemoteChip extends RemoteTaxonomy<RemoteTaxonomyData> implements ISoC {
	
	private Map<String, SoC.SocCore> cores = new HashMap<>();
	
	@Override
	public void postFetched() throws RemoteConfigDatabaseException {
		for (String comp : getComponents()) {
			if (comp.startsWith("/core")) {
				ICoreDefinition coreDef = getApi().getTaxonomyService().getCore(comp);
				if (coreDef != null) {
					SoC.SocCore socCore = new SoC.SocCore(comp, coreDef.getName());
					cores.put(comp, socCore);
				}
				// The break follows the first core path whether or not it resolved, so later core
				// components are never tried and the map holds at most one core.
				break;
			}
		}
		super.postFetched();
	}
	
	@Override
	public String getName() {
		// Joins the vendor's URL part and the "en" name, e.g. "vendor/X1".
		return getVendor().getUrlPart() + "/" + getTaxonomyName().getValue("en");
	}
	
	@Override
	public SoC.SocCore getSocCore(String coreName)
			throws ConfigDatabaseException {
		return cores.get(coreName);
	}
	
	@Override
	public Collection<SoC.SocCore> getSocCores() throws ConfigDatabaseException {
		return cores.values();
	}

}
