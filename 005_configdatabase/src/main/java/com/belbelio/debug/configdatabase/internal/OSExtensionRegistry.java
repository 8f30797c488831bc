package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.io.Files;
import com.belbelio.text.Localiser;
import com.belbelio.util.URLFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Registry of OS extensions which looks in an "OS" directory. Sub-directories
 * and ".jar" files are considered OS extension contributions if they contain
 * an "extension.xml" file.
 */
public class OSExtensionRegistry {

    private static final String JAR_EXTENSION = ".jar";

    private static final String OS_EXT_DIRECTORY = "OS";

    private static final String MANIFEST_NAME = "extension.xml";

    private final OSExtensionParser parser = new OSExtensionParser();

    /**
     * Searched in list order. An id found under a later root replaces one found under an earlier
     * root.
     */
    private final List<File> roots;

    /**
     * Populated lazily, when requested via {@link #getExtensionMap}
     */
    private Map<String, IOSExtension> extensions;

    /**
     * @param roots
     *            The directories containing "OS" sub directory/ies
     */
    public OSExtensionRegistry(List<File> roots) {
        this.roots = roots;
    }

    public IOSExtension getOSExtension(String id)
            throws ConfigDatabaseException {
        return getExtensionMap().get(id);
    }

    public List<IOSExtension> listOSExtensions()
            throws ConfigDatabaseException {
        // Returns a copy, so callers cannot change the cached map.
        return new ArrayList<IOSExtension>(getExtensionMap().values());
    }

    private Map<String, IOSExtension> getExtensionMap()
            throws ConfigDatabaseException {
        // If discovery throws, the field stays null and the next call tries again. Access is not
        // synchronised.
        if (extensions == null)
        {
            extensions = discoverExtensions();
        }
        return extensions;
    }

    private Map<String, IOSExtension> discoverExtensions()
            throws ConfigDatabaseException
    {
        Map<String, IOSExtension> extensions = new HashMap<String, IOSExtension>();
        for (File root : roots)
        {
            try
            {
                File os = new File(root, OS_EXT_DIRECTORY);
                // Roots without an "OS" sub-directory contribute nothing.
                if (os.exists())
                {
                    Map<String, IOSExtension> discovered = discoverExtensions(os);
                    extensions.putAll(discovered);
                }
            }
            catch (IOException ex)
            {
                // Only the message of the IOException is kept; the exception itself is not
                // attached as the cause.
                throw new ConfigDatabaseException(
                    Messages.ERROR_DISCOVERING_OS_EXTENSIONS.format(root, ex.getMessage()));
            }
        }
        return extensions;
    }

    private static Localiser getLocaliser(File dirOrjar) throws MalformedURLException
    {
        URL root = URLFactory.composeURL(dirOrjar.toURI().toURL(), ""); //$NON-NLS-1$
        return new Localiser(root);
    }

    /**
     * Discover all OS extensions under {@code root}.
     * 
     * @param root
     *            root directory (has within it a sub directory/s for OS
     *            extensions)
     * @return the collection {@link Map} of OS-extensions discovered under
     *         {@code root}.
     * @throws IOException
     *             if IO error occurs.
     * @throws ConfigDatabaseException
     *             if an OS extension manifest is invalid or if a
     *             duplicate OS extension is discovered.
     */
    private Map<String, IOSExtension> discoverExtensions(File root)
            throws IOException, ConfigDatabaseException
    {
        Map<String, IOSExtension> extensions = new HashMap<String, IOSExtension>();
        // Directories are registered before jars. A directory and a jar in the same "OS" directory
        // that declare the same id raise a duplicate error.
        for (File directory : eachDirectory(root))
        {
            File manifest = new File(directory, MANIFEST_NAME);
            // Sub-directories without a manifest are ignored.
            if (manifest.exists())
            {
                registerOSExtension(extensions, directory, new FileInputStream(manifest),
                        getLocaliser(directory));
            }
        }
        for (File jar : eachJarFile(root))
        {
            JarFile archive = new JarFile(jar);
            try
            {
                JarEntry entry = archive.getJarEntry(MANIFEST_NAME);
                if (entry != null)
                {
                    registerOSExtension(extensions, jar, archive.getInputStream(entry),
                            getLocaliser(jar));
                }
            }
            finally
            {
                archive.close();
            }
        }
        return extensions;
    }

    /**
     * Pass each directory selected by {@code root}'s {@link File#listFiles()}.
     * 
     * @param root
     *            root directory of file-system hierarchy to visit.
     * @return array of directories under {@code root}.
     */
    private File[] eachDirectory(File root)
    {
        return root.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory();
            }
        });
    }

    /**
     * Pass each ".jar" file in {@code root}'s {@link File#listFiles()}. Uses a
     * case sensitive comparison on the file's extension.
     * 
     * @param root
     *            root directory of file-system hierarchy to visit.
     * @return array of ".jar" files under {@code root}.
     */
    private File[] eachJarFile(File root)
    {
        return root.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // Only the name is tested, and the test is case sensitive, so "linux.JAR" is
                // skipped.
                return name.endsWith(JAR_EXTENSION);
            }
        });
    }

    private URL toURL(File file) throws MalformedURLException
    {
        return file.toURI().toURL();
    }

    private void registerOSExtension(Map<String, IOSExtension> extensions, File location,
            InputStream manifest, Localiser localiser)
            throws ConfigDatabaseException, MalformedURLException
    {
        try
        {
            // parse has already rejected a missing id, so the id used as the key below is never
            // null.
            IOSExtension extension = parser.parse(toURL(location), manifest, localiser);
            // Duplicates are detected only within one "OS" directory. The message names the root:
            // a location of /tools/OS/linux is reported as /tools.
            if (extensions.containsKey(extension.getId()))
            {
                throw new ConfigDatabaseException(Messages.DUPLICATE_OS_EXTENSION.format(
                        extension.getId(), location.getParentFile().getParentFile()
                                .getAbsolutePath()));
            }
            extensions.put(extension.getId(), extension);
        }
        finally
        {
            // The stream is closed whether or not parsing and registration succeed.
            Files.closeIgnoringExceptions(manifest);
        }
    }

}
