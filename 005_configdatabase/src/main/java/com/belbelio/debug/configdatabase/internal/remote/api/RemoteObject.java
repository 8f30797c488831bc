/*
 * Base for objects fetched from the remote database: it holds the API handle and a post-fetch hook
 * that subclasses override to load more data.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

public class RemoteObject {
    
    private RemoteDBAPI api;

    public RemoteDBAPI getApi() {
        return api;
    }

    public void setApi(RemoteDBAPI api) {
        this.api = api;
    }
    
    /**
     * Empty by default. Subclasses reach it by chaining through super.postFetched().
     */
    public void postFetched() throws RemoteConfigDatabaseException {
        
    }

}
