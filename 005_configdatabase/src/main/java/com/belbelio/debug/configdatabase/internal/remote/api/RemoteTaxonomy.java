/*
 * Generic base for taxonomy records deserialized by Gson; the type parameter fixes the class of
 * the nested data block. Its postFetched looks up an image for the taxonomy ID through the image
 * service and then chains to RemoteObject. The getters expose the deserialized fields.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.interfaces.ITaxonomy;
import com.google.gson.annotations.SerializedName;

import java.net.URL;

public abstract class RemoteTaxonomy<T extends RemoteTaxonomyData> extends RemoteObject implements ITaxonomy {
    
    private String urlPart;
    
    private String type;

    @SerializedName("vendor")
    private RemoteVendor vendorObj;
    
    @SerializedName("revisions")
    private String[] revisions;
    
    @SerializedName("components")
    private String[] components;
    
    @SerializedName("parent")
    private String parent;
    
    @SerializedName("name")
    private RemoteTranslation taxonomyName;
    
    /**
     * Typed by the subclass, for example RemotePlatformData for RemotePlatform, so that Gson fills
     * the subclass-specific fields.
     */
    @SerializedName("data")
    private T data;
    
    @SerializedName("taxonomyType")
    private String taxonomyType;

    @SerializedName("taxonomyId")
    private String taxonomyId;
    
    URL imageURL = null;
    
    public RemoteTaxonomy() {
        super();
    }
    
    @Override
    public void postFetched() throws RemoteConfigDatabaseException {
        // Uses the API handle, so setApi must come first. A null image leaves imageURL null.
        RemoteImage image = getApi().getImageService().get(taxonomyId);
        if (image != null)
            imageURL = image.getImageUrl();
        super.postFetched();
    }

    @Override
    public String getDescription(String lang) {
        // Returns null when either the data block or its description is absent, instead of
        // failing.
        if (getData() == null || getData().getTaxonomyDescription() == null) {
            return null;
        }
        return getData().getTaxonomyDescription().getValue(lang);
    }
    
    public T getData() {
        return data;
    }
    
    public String getUrlPart() {
        return urlPart;
    }
    
    public void setUrlPart(String urlPart) {
        this.urlPart = urlPart;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RemoteVendor getVendor() {
        return vendorObj;
    }

    public RemoteTranslation getTaxonomyName() {
        return taxonomyName;
    }

    public void setTaxonomyName(RemoteTranslation taxonomyName) {
        this.taxonomyName = taxonomyName;
    }
    
    @Override
    public String toString() {
        // The taxonomy ID serves as the string form.
        return getTaxonomyId();
    }

    @Override
    public URL getImage() {
        return imageURL;
    }

    @Override
    public String getTaxonomyId() {
        return taxonomyId;
    }

    public String[] getComponents() {
        // Returns a copy, so callers cannot change the stored array.
        return components.clone();
    }

    public String[] getRevisions() {
        return revisions.clone();
    }

    public String getParent() {
        return parent;
    }

    public String getTaxonomyType() {
        return taxonomyType;
    }

}
