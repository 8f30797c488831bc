/*
 * Vendor record with a website, a URL part and a translated name, description and short name. Each
 * of these is set and read through plain accessors.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

public class RemoteVendor extends RemoteObject {
    private String urlPart;
    private String website;
    private RemoteTranslation name;
    private RemoteTranslation description;
    private RemoteTranslation shortName;
    
    public String getUrlPart() {
        return urlPart;
    }
    
    public void setUrlPart(String urlPart) {
        this.urlPart = urlPart;
    }
    
    public String getWebsite() {
        return website;
    }
    
    public void setWebsite(String website) {
        this.website = website;
    }
    
    public RemoteTranslation getName() {
        return name;
    }
    
    public String getDefaultName() {
        // Returns the English name, or null if there is none. RemotePlatform uses it to build its
        // fully qualified name.
        return name.getValue("en");        
    }

    public void setName(RemoteTranslation name) {
        this.name = name;
    }
    
    public RemoteTranslation getDescription() {
        return description;
    }
    
    public void setDescription(RemoteTranslation description) {
        this.description = description;
    }
    
    public RemoteTranslation getShortName() {
        return shortName;
    }
    
    public void setShortName(RemoteTranslation shortName) {
        this.shortName = shortName;
    }
    
    @Override
    public String toString() {
        // Path-style form; a URL part of abc gives "/vendor/abc".
        return new StringBuilder()
        .append("/vendor/")
        .append(urlPart).toString();
    }
}
