package com.belbelio.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds URLs of resources inside a directory or a jar file.
 */
public final class URLFactory
{
    private URLFactory()
    {
    }

    /**
     * Resolves a relative path against a location taken as a folder: a jar file's location
     * stands for the root of the jar, and a directory's location need not end in '/'. For example
     * file:/os/linux.jar and "logo.png" give jar:file:/os/linux.jar!/logo.png, and file:/os/linux
     * and "" give file:/os/linux/.
     */
    public static URL composeURL(final URL location, final String relative) throws MalformedURLException
    {
        URL base = location;
        final String path = location.getPath();
        if ("file".equals(location.getProtocol()) && path.endsWith(".jar"))
        {
            base = new URL("jar:" + location.toExternalForm() + "!/");
        }
        else if (!path.endsWith("/"))
        {
            base = new URL(location.toExternalForm() + "/");
        }
        return new URL(base, relative);
    }
}
