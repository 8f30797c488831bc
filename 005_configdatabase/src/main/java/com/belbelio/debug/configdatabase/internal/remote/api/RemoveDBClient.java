/*
 * Web API client that processes each fetched result. Every returned RemoteObject, alone or in an
 * array, receives the API handle and then has its postFetched hook called.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.parser.Messages;
import com.belbelio.webapis.client.Client;
import com.belbelio.webapis.client.RemoteAPIException;

import java.net.URL;

public class RemoveDBClient extends Client
{
    private RemoteDBAPI api;

    public RemoveDBClient(RemoteDBAPI api, URL serverAddress)
    {
        super(serverAddress);
        this.api = api;
    }

    protected <T> void processResult(T result) throws RemoteAPIException
    {
        try
        {
            // Arrays are checked first because an array is not itself a RemoteObject. Results of
            // any other type pass through untouched.
            if (result instanceof RemoteObject[])
            {
                for (RemoteObject ro : (RemoteObject [])result)
                {
                    // setApi must come before postFetched because the hooks call getApi().
                    ro.setApi(api);
                    ro.postFetched();
                }
            } else
            {
                if (result instanceof RemoteObject)
                {
                    ((RemoteObject)result).setApi(api);
                    ((RemoteObject)result).postFetched();
                }
            }
        } catch (ConfigDatabaseException e)
        {
            // Errors from the hooks are rewrapped as the client's RemoteAPIException, and the
            // first failing element ends the loop.
            throw new RemoteAPIException(Messages.UNABLE_PROCESS_RESULT, e);
        }
    }

}
