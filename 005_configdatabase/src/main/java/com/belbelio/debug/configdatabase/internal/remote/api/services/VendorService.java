/*
 * Lists all vendors, or fetches one by id, from /api/v1/vendor/, and wraps client failures in
 * RemoteConfigDatabaseException.
 */
package com.belbelio.debug.configdatabase.internal.remote.api.services;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteVendor;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoveDBClient;
import com.belbelio.webapis.client.RemoteAPIException;
import com.belbelio.webapis.client.ResponseError;

public class VendorService extends APIService {

    public VendorService(RemoveDBClient client) {
        super(client);
    }

    /**
     * Unlike get, this method has no 404 case: every response error, a 404 included, becomes an
     * exception.
     */
    public RemoteVendor[] list() throws RemoteConfigDatabaseException {
        try {
            try {
                return getClient().doAPICall("/api/v1/vendor/", RemoteVendor[].class);
            } catch (ResponseError e) {
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()), e);
            }
        } catch (RemoteAPIException rae) {
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, rae);
        }
    }

    public RemoteVendor get(String vendorId) throws RemoteConfigDatabaseException {
        // The null check sits outside the try, so this exception reaches the caller directly
        // rather than behind the generic message.
        if (vendorId == null) {
            throw new RemoteConfigDatabaseException(Messages.VENDOR_CANNOT_BE_NULL);
        }
        try {
            try {
                // vendorId is appended unencoded, so an id that contains / or ? changes the path
                // that is requested.
                return getClient().doAPICall(new StringBuilder("/api/v1/vendor/").append(vendorId).toString(),
                        RemoteVendor.class);
            } catch (ResponseError e) {
                // An unknown vendor gives null; any other status code throws with the failing URL.
                if (e.getCode() == 404) {
                    return null;
                }
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()), e);
            }
        } catch (RemoteAPIException rae) {
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, rae);
        }

    }
}
