/*
 * Stand-in for the web API client library (com.belbelio.webapis.client): a small JSON-over-HTTP
 * client on the JDK. The server is the one the caller names; without one it is the setting
 * webapis.server (system property) or WEBAPIS_SERVER (environment), else this machine.
 */
package com.belbelio.webapis.client;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the web API of one server and turns its JSON answers into objects.
 */
public class Client
{
    /** System property that names the server used when the caller gives none. */
    public static final String SERVER_PROPERTY = "webapis.server"; //$NON-NLS-1$
    /** Environment variable read when the system property is not set. */
    public static final String SERVER_VARIABLE = "WEBAPIS_SERVER"; //$NON-NLS-1$
    /** The server when neither setting is given: this machine. */
    public static final String DEFAULT_SERVER = "http://localhost:8080"; //$NON-NLS-1$

    private final URL serverAddress;
    /**
     * Answers never hold a client: fields of result objects that refer to one, such as a link back
     * to the API that fetched them, are left alone.
     */
    private final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy()
    {
        @Override
        public boolean shouldSkipField(FieldAttributes field)
        {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> type)
        {
            return Client.class.isAssignableFrom(type);
        }
    }).create();

    /**
     * @param serverAddress the server, e.g. http://host:port; null takes the configured server
     */
    public Client(URL serverAddress)
    {
        this.serverAddress = (serverAddress != null) ? serverAddress : configuredServer();
    }

    private static URL configuredServer()
    {
        String server = System.getProperty(SERVER_PROPERTY, System.getenv(SERVER_VARIABLE));
        try
        {
            return new URL((server == null || server.isEmpty()) ? DEFAULT_SERVER : server);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(server, e);
        }
    }

    /**
     * Joins the server address and a path that may carry a query, e.g. "/api/v1/vendor/?a=b".
     *
     * @param path the path on the server
     * @param encode whether characters that a URL cannot hold, such as spaces, are still to be
     *            percent-encoded; false when the caller has encoded the path already
     */
    public URL createURL(String path, boolean encode) throws MalformedURLException
    {
        String address = serverAddress.toExternalForm();
        if (address.endsWith("/") && path.startsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            address = address.substring(0, address.length() - 1);
        }
        if (!encode)
        {
            return new URL(address + path);
        }
        StringBuilder encoded = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8))
        {
            // Escapes already in the path stay as they are.
            if (b <= ' ' || b >= 0x7f || "\"<>\\^`{|}".indexOf(b) >= 0) //$NON-NLS-1$
            {
                encoded.append(String.format("%%%02X", b & 0xff)); //$NON-NLS-1$
            }
            else
            {
                encoded.append((char) b);
            }
        }
        return new URL(address + encoded);
    }

    /**
     * Sends a GET request for the path and reads the JSON answer as the given type, which is then
     * handed to {@link #processResult(Object)}.
     *
     * @throws ResponseError when the server answers with an error status
     * @throws RemoteAPIException when the server cannot be reached or the answer is not of the type
     */
    public <T> T doAPICall(String path, Class<T> type) throws RemoteAPIException
    {
        URL url = null;
        try
        {
            url = createURL(path, true);
            T result;
            try (Reader reader = new InputStreamReader(
                    new WebFileInputStream(url, HTTPMethod.GET, WebFileInputStream.readMode()), StandardCharsets.UTF_8))
            {
                result = gson.fromJson(reader, type);
            }
            processResult(result);
            return result;
        }
        catch (IOException | JsonParseException e)
        {
            throw new RemoteAPIException(ClientMessages.REQUEST_FAILED.format(url != null ? url : path, e.getMessage()), e);
        }
    }

    /**
     * Called with every result of {@link #doAPICall(String, Class)} before it is returned. Does
     * nothing here.
     */
    protected <T> void processResult(T result) throws RemoteAPIException
    {
    }
}
