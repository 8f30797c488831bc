/*
 * Stand-in for the web API client library (com.belbelio.webapis.client): reads a file from the server.
 */
package com.belbelio.webapis.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The body of the answer to one request. The request is sent when the stream is made, and an
 * HTTP error status is thrown as a ResponseError before anything is read.
 */
public class WebFileInputStream extends FilterInputStream
{
    /**
     * @param url the address to request
     * @param method the request method
     * @param read whether the answer's body is read, as {@link #readMode()} asks
     */
    public WebFileInputStream(URL url, HTTPMethod method, boolean read) throws IOException, ResponseError
    {
        super(null);
        URLConnection connection = url.openConnection();
        connection.setDoInput(read);
        if (connection instanceof HttpURLConnection)
        {
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestMethod(method.name());
            int code = http.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
            {
                http.disconnect();
                throw new ResponseError(url, code);
            }
        }
        in = connection.getInputStream();
    }

    /**
     * @return the mode that reads the body of the answer
     */
    public static boolean readMode()
    {
        return true;
    }
}
