/*
 * Checks whether the remote database holds a flash method file for a taxonomy id, and returns its
 * URL, or null when the server answers 404. It probes by opening a GET stream and closing it again
 * without reading it. Each answer, null included, goes into a static map shared by all instances,
 * so later calls for the same id skip the network.
 */
package com.belbelio.debug.configdatabase.internal.remote.api.services;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.internal.remote.api.RemoveDBClient;
import com.belbelio.webapis.client.HTTPMethod;
import com.belbelio.webapis.client.RemoteAPIException;
import com.belbelio.webapis.client.ResponseError;
import com.belbelio.webapis.client.WebFileInputStream;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FlashService extends APIService {

    /**
     * Keyed by taxonomy id; a null value records that the file was found absent, and containsKey
     * still reports such an id as cached.
     */
    private static Map<String, URL> flashConfig = new HashMap<String, URL>();

    public FlashService(RemoveDBClient client) {
        super(client);
    }

    public URL getFlashConfigURL(String taxonomyId) throws RemoteAPIException {

        // URL is cached
        if (flashConfig.containsKey(taxonomyId)) {
            return flashConfig.get(taxonomyId);
        }

        URL result = null;
        WebFileInputStream stream = null;
        try {
            URL url = getClient().createURL(
                    "/api/v1/debug/flashMethods-ds5.xml?taxonomyId=" + URLEncoder.encode(taxonomyId, "UTF-8"), false);
            try {
                // Opening the stream is the existence check: its content is never read, and the
                // URL is kept only if opening succeeds.
                stream = new WebFileInputStream(url, HTTPMethod.GET, WebFileInputStream.readMode());
                result = url;
            } catch (ResponseError e) {
                // 404 is expected if the flash algo genuinely does not exist
                // Any other error case is considered unexpected and should
                // throw

                if (e.getCode() == 404) {
                    result = null;
                } else {
                    // Status codes other than 404 leave the method before the map is written, so
                    // they are not cached and the next call tries again.
                    throw new RemoteAPIException(Messages.UNABLE_RETRIEVE_FILE_UNEXPECTED_CODE.format(e.getUrl()
                            .toExternalForm(), e.getCode()));
                }
            }
        } catch (IOException exc) {
            // I/O failures, including an encoding failure for the id, are reported with the
            // taxonomy id and are not cached either.
            throw new RemoteAPIException(Messages.UNABLE_RETRIEVE_FLASH_ALGO.format(taxonomyId));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // also cache a missing flash config so that future requests are not
        // repeated
        flashConfig.put(taxonomyId, result);
        return result;
    }
}
