package com.belbelio.util.libs;

import com.belbelio.util.URLResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the file of a native library by its name, for System.load. The folders searched, in
 * order: those registered with {@link URLResolver#addFileSource(File)}, the folder that the
 * anchor class was loaded from, java.library.path, and the host's library folders (on Debian
 * /usr/lib/x86_64-linux-gnu among them). In each, the platform's file name for the library
 * (libNAME.so on Linux) is tried first, then a versioned file of that name (libNAME.so.1).
 */
public final class LibLoaderHelper
{
    private static final List<String> SYSTEM_FOLDERS = Arrays.asList("/usr/local/lib", "/usr/lib/x86_64-linux-gnu",
        "/usr/lib/aarch64-linux-gnu", "/usr/lib64", "/usr/lib", "/lib/x86_64-linux-gnu", "/lib64", "/lib");

    private LibLoaderHelper()
    {
    }

    /**
     * @param name the library's name without prefix or suffix, for example "LLVM-14"
     * @param anchor a class that is shipped with the library
     * @return the library's file
     * @throws FileNotFoundException if no folder holds the library; the message names the folders
     */
    public static File resolve(final String name, final Class<?> anchor) throws FileNotFoundException
    {
        final String fileName = System.mapLibraryName(name);
        final List<File> folders = new ArrayList<File>(URLResolver.getFileSources());
        if (anchor.getProtectionDomain().getCodeSource() != null)
        {
            final URL location = anchor.getProtectionDomain().getCodeSource().getLocation();
            File codeSource;
            try
            {
                codeSource = new File(location.toURI());
            }
            catch (final URISyntaxException | IllegalArgumentException e)
            {
                codeSource = new File(location.getPath());
            }
            folders.add(codeSource.isFile() ? codeSource.getParentFile() : codeSource);
        }
        for (final String path : System.getProperty("java.library.path", "").split(File.pathSeparator))
        {
            folders.add(new File(path));
        }
        for (final String path : SYSTEM_FOLDERS)
        {
            folders.add(new File(path));
        }
        for (final File folder : folders)
        {
            final File exact = new File(folder, fileName);
            if (exact.isFile())
            {
                return exact;
            }
            final File[] versioned = folder.listFiles((dir, file) -> file.startsWith(fileName + "."));
            if (versioned != null && versioned.length > 0)
            {
                Arrays.sort(versioned);
                return versioned[0];
            }
        }
        throw new FileNotFoundException("Native library " + name + " (" + fileName + ") not found in " + folders);
    }
}
