/*
 * Gson-filled data block for a core that adds internal name, series letter and website to the
 * common taxonomy data, exposed through getters only.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.google.gson.annotations.SerializedName;

public class RemoteCoreData extends RemoteTaxonomyData {
	
	@SerializedName("internalName")
	private String internalName;
	
	@SerializedName("series")
	private String series;
	
	@SerializedName("website")
	private String website;
	
	public String getInternalName() {
		return internalName;
	}
	
	public String getSeries() {
		return series;
	}
	
	public String getWebsite() {
		return website;
	}

}
