/*
 * Stand-in for the web API client library (com.belbelio.webapis.client): an error status from the server.
 */
package com.belbelio.webapis.client;

import java.net.URL;

/**
 * The server answered a request with an HTTP error status (400 and above).
 */
public class ResponseError extends RemoteAPIException
{
    private static final long serialVersionUID = 1L;

    private final URL url;
    private final int code;

    public ResponseError(URL url, int code)
    {
        super(ClientMessages.RESPONSE_ERROR.format(url, code));
        this.url = url;
        this.code = code;
    }

    /**
     * @return the address that was requested
     */
    public URL getUrl()
    {
        return url;
    }

    /**
     * @return the HTTP status code, e.g. 404
     */
    public int getCode()
    {
        return code;
    }
}
