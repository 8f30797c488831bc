/*
 * Looks up the image record for a taxonomy id at /api/v1/image/<id>. A 404 gives null, and other
 * failures are wrapped in RemoteConfigDatabaseException.
 */
package com.belbelio.debug.configdatabase.internal.remote.api.services;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteConfigDatabaseException;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoteImage;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoveDBClient;
import com.belbelio.webapis.client.RemoteAPIException;
import com.belbelio.webapis.client.ResponseError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageService extends APIService {

    public ImageService(RemoveDBClient client) {
        super(client);
    }

    public RemoteImage get(String taxonomyId) throws RemoteConfigDatabaseException {
        try {
            // A null id is rejected before any request is made.
            if (taxonomyId == null) {
                throw new RemoteConfigDatabaseException(Messages.ID_CANNONT_BE_NULL);
            }
            try {
                try {
                    // The id is URL-encoded so that characters such as / or a space stay inside
                    // one path segment; for example a/b becomes a%2Fb, and a b becomes a+b.
                    return getClient().doAPICall(
                            new StringBuilder("/api/v1/image/").append(URLEncoder.encode(taxonomyId, "UTF-8"))
                                    .toString(), RemoteImage.class);
                } catch (UnsupportedEncodingException e) {
                    // Sends the id unencoded; UTF-8 is always supported, so this path is not
                    // expected to run.
                    return getClient().doAPICall(new StringBuilder("/api/v1/image/").append(taxonomyId).toString(),
                            RemoteImage.class);
                }
            } catch (ResponseError e) {
                // A 404 means no image exists for the id and yields null; other codes throw with
                // the failing URL.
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
