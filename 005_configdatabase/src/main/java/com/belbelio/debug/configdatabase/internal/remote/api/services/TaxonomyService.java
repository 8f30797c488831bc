/*
 * Reads platforms, cores and chips for a vendor from the remote database, either as lists under
 * /api/v1/<kind>/<vendor> or as single records under /api/v1/<kind>/<vendor>/<taxonomy id>. Every
 * method turns a 404 into null and any other response error into RemoteConfigDatabaseException
 * carrying the URL. Other client failures become the same exception with a generic message. The
 * single-record getters take a slash-separated target id and pull the vendor and the taxonomy id
 * out of it.
 */
package com.belbelio.debug.configdatabase.internal.remote.api.services;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteChip;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteCore;
import com.belbelio.debug.configdatabase.internal.remote.api.RemotePlatform;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoveDBClient;
import com.belbelio.webapis.client.RemoteAPIException;
import com.belbelio.webapis.client.ResponseError;

public class TaxonomyService extends APIService {

    public TaxonomyService(RemoveDBClient client) {
        super(client);
    }

    /**
     * vendorUrlPart is appended without encoding, so it must already be a valid path segment. An
     * unknown vendor (404) gives null, not an empty array.
     */
    public RemotePlatform[] listPlatforms(String vendorUrlPart) throws RemoteConfigDatabaseException {
        try {
            try {
                return getClient().doAPICall(new StringBuilder("/api/v1/platform/").append(vendorUrlPart).toString(),
                        RemotePlatform[].class);
            } catch (ResponseError e) {
                if (e.getCode() == 404) {
                    return null;
                }
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()), e);
            }
        } catch (RemoteAPIException e) {
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, e);
        }
    }

    public RemoteCore getCore(String targetId) throws RemoteConfigDatabaseException {
        try {
            // The vendor and taxonomy id are decoded from the target id
            String[] parts = targetId.split("/");
            // parts[2] is the vendor and parts[3] the taxonomy id, so a/b/acme/x1 splits into [a,
            // b, acme, x1] and requests /api/v1/core/acme/x1. A leading slash counts as an empty
            // first part, so /a/acme/x1 works the same way. An id with fewer than four parts
            // throws ArrayIndexOutOfBoundsException, and a null id throws NullPointerException;
            // neither is wrapped.
            String taxomoyId = parts[3];
            String vendorUrlPart = parts[2];

            try {
                return getClient().doAPICall(
                        new StringBuilder("/api/v1/core/").append(vendorUrlPart).append("/").append(taxomoyId)
                                .toString(), RemoteCore.class);
            } catch (ResponseError e) {
                // No core for this vendor and taxonomy id gives null.
                if (e.getCode() == 404) {
                    return null;
                }
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()), e);
            }
        } catch (RemoteAPIException e) {
            // Reached for client failures only; split and index errors from the target id are not
            // RemoteAPIException and pass straight through.
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, e);
        }
    }

    /**
     * Works the same way as listPlatforms but under /api/v1/core/, with the response mapped to an
     * array of cores.
     */
    public RemoteCore[] listCores(String vendorUrlPart) throws RemoteConfigDatabaseException {
        try {
            try {
                return getClient().doAPICall(new StringBuilder("/api/v1/core/").append(vendorUrlPart).toString(),
                        RemoteCore[].class);
            } catch (ResponseError e) {
                if (e.getCode() == 404) {
                    return null;
                }
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()), e);
            }
        } catch (RemoteAPIException e) {
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, e);
        }
    }

    /**
     * Works the same way as listPlatforms but under /api/v1/chip/, with the response mapped to an
     * array of chips.
     */
    public RemoteChip[] listChips(String vendorUrlPart) throws RemoteConfigDatabaseException {
        try {
            try {
                return getClient().doAPICall(new StringBuilder("/api/v1/chip/").append(vendorUrlPart).toString(),
                        RemoteChip[].class);
            } catch (ResponseError e) {
                if (e.getCode() == 404) {
                    return null;
                }
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()), e);
            }
        } catch (RemoteAPIException e) {
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, e);
        }
    }

    /**
     * Mirrors getCore with the chip path, so it has the same target id layout and the same
     * exceptions for a short or null id.
     */
    public RemoteChip getChip(String targetId) throws RemoteConfigDatabaseException {
        try {
            // The vendor and taxonomy id are decoded from the target id
            String[] parts = targetId.split("/");
            // Decoded exactly as in getCore: with a/b/acme/x1 this requests /api/v1/chip/acme/x1.
            String taxomoyId = parts[3];
            String vendorUrlPart = parts[2];

            try {
                return getClient().doAPICall(
                        new StringBuilder("/api/v1/chip/").append(vendorUrlPart).append("/").append(taxomoyId)
                                .toString(), RemoteChip.class);
            } catch (ResponseError e) {
                // No chip for this vendor and taxonomy id gives null.
                if (e.getCode() == 404) {
                    return null;
                }
                throw new RemoteConfigDatabaseException(Messages.UNABLE_TO_EXECUTE_APICALL.format(e.getUrl()), e);
            }
        } catch (RemoteAPIException e) {
            throw new RemoteConfigDatabaseException(Messages.UNABLE_EXECUTE_REMOTE_FUNCTION, e);
        }

    }
}
