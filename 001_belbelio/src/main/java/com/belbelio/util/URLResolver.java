package com.belbelio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Turns resource URLs into files on disk, and keeps the folders where the program's native
 * libraries lie.
 */
public final class URLResolver
{
    private static final List<File> FILE_SOURCES = Collections.synchronizedList(new ArrayList<File>());

    private URLResolver()
    {
    }

    /** Registers a folder that holds (or receives) native library files. */
    public static void addFileSource(final File folder)
    {
        FILE_SOURCES.add(folder);
    }

    /** @return the folders registered with {@link #addFileSource(File)}, in order */
    public static List<File> getFileSources()
    {
        synchronized (FILE_SOURCES)
        {
            return new ArrayList<File>(FILE_SOURCES);
        }
    }

    /**
     * Gives a file on disk for a URL. A file: URL is the file itself. For a jar: URL the entry
     * (with everything under it, for a folder) is extracted into a folder named after the jar
     * under tempFolder.
     *
     * @return the file or folder that the URL names
     * @throws IOException if the URL is of another kind or extraction fails
     */
    public static File resolve(final URL url, final File tempFolder) throws IOException, URISyntaxException
    {
        if ("file".equals(url.getProtocol()))
        {
            return new File(url.toURI());
        }
        if (!"jar".equals(url.getProtocol()))
        {
            throw new IOException("Cannot make a file of " + url);
        }
        final JarURLConnection connection = (JarURLConnection) url.openConnection();
        connection.setUseCaches(false);
        final String prefix = connection.getEntryName() == null ? "" : connection.getEntryName();
        try (JarFile jar = connection.getJarFile())
        {
            final File target = new File(tempFolder, new File(jar.getName()).getName());
            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements())
            {
                final JarEntry entry = entries.nextElement();
                if (!entry.getName().startsWith(prefix))
                {
                    continue;
                }
                final File file = new File(target, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = jar.getInputStream(entry))
                {
                    java.nio.file.Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return new File(target, prefix);
        }
    }
}
