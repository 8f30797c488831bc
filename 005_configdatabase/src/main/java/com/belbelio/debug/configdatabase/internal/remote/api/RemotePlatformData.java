/*
 * Platform-specific part of a taxonomy's data block, filled by Gson. platformType holds the
 * integer code that RemotePlatform.getPlatformType maps to a type.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.google.gson.annotations.SerializedName;

public class RemotePlatformData extends RemoteTaxonomyData {
    
    @SerializedName("platformType")
    private int platformType;
    
    @SerializedName("website")
    private String website;

    public int getPlatformType() {
        return platformType;
    }
    
    public String getWebsite() {
        return website;
    }

}
