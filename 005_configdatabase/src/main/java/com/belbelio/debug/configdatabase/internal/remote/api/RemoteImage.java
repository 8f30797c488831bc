package com.belbelio.debug.configdatabase.internal.remote.api;

import java.net.URL;

/**
 * The image of a taxonomy entry, as the server sends it.
 */
public class RemoteImage {

    private URL imageUrl;

    public URL getImageUrl() {
        return imageUrl;
    }
}
