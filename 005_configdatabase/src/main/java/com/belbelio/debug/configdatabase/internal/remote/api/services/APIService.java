/*
 * Base class that holds one client and hands it to subclasses, which build request paths and call
 * it.
 */
package com.belbelio.debug.configdatabase.internal.remote.api.services;

import com.belbelio.debug.configdatabase.internal.remote.api.RemoveDBClient;

public class APIService {

    private RemoveDBClient client;

    public APIService(RemoveDBClient client) {
        super();
        this.client = client;
    }

    protected RemoveDBClient getClient() {
        return client;
    }
}
