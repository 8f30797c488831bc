/*
 * Data block shared by all taxonomy records: a translated description that Gson reads from the
 * "description" key.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.google.gson.annotations.SerializedName;

public class RemoteTaxonomyData {
    
    @SerializedName("description")
    private RemoteTranslation taxonomyDescription;

    public RemoteTranslation getTaxonomyDescription() {
        return taxonomyDescription;
    }

    public String getDescription(String lang) throws ConfigDatabaseException {
        // Unlike RemoteTaxonomy.getDescription, this does not check whether the description is
        // null.
        return taxonomyDescription.getValue(lang);        
    }

}
