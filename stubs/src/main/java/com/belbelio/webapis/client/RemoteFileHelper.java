/*
 * Stand-in for the web API client library (com.belbelio.webapis.client): fetches files named by
 * http(s) addresses into a local cache folder.
 */
package com.belbelio.webapis.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Files held on a web server, named by their http or https address.
 */
public class RemoteFileHelper
{
    /** The folder, below the temporary folder, that holds the fetched files. */
    static final String CACHE_FOLDER = "webdb"; //$NON-NLS-1$

    /**
     * @return whether the path is an http or https address
     */
    public static boolean isRemotePath(String path)
    {
        return path != null && (path.startsWith("http://") || path.startsWith("https://")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Fetches the file into the cache folder, in a place made of the server and the path, and
     * replaces any copy fetched before.
     *
     * @return the local copy
     * @throws IOException when the file cannot be fetched or written
     */
    public static File getRemoteFile(String remotePath) throws IOException
    {
        URL url = new URL(remotePath);
        String server = url.getHost() + (url.getPort() == -1 ? "" : "_" + url.getPort()); //$NON-NLS-1$ //$NON-NLS-2$
        String name = url.getPath().isEmpty() || url.getPath().endsWith("/") ? url.getPath() + "index" : url.getPath(); //$NON-NLS-1$ //$NON-NLS-2$
        if (url.getQuery() != null)
        {
            name += "_" + Integer.toHexString(url.getQuery().hashCode()); //$NON-NLS-1$
        }
        File local = new File(new File(new File(System.getProperty("java.io.tmpdir"), CACHE_FOLDER), server), name); //$NON-NLS-1$
        Files.createDirectories(local.getParentFile().toPath());
        try (InputStream in = new WebFileInputStream(url, HTTPMethod.GET, WebFileInputStream.readMode()))
        {
            Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (ResponseError e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return local;
    }
}
