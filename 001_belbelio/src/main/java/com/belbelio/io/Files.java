package com.belbelio.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.StandardCopyOption;

/**
 * File helpers: whole-file reads and writes, copies, directories and temporary files. Failures
 * are reported as IOExceptions.
 */
public final class Files
{
    private Files()
    {
    }

    /**
     * @return every byte of the file
     */
    public static byte[] getContent(File file) throws IOException
    {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /**
     * Writes the text to the file in the named character set, replacing what it held.
     */
    public static void writeContent(File file, String content, String charsetName) throws IOException
    {
        java.nio.file.Files.write(file.toPath(), content.getBytes(Charset.forName(charsetName)));
    }

    /**
     * Makes the directory and any missing parents.
     *
     * @throws IOException if it does not exist afterwards
     */
    public static void mkdirs(File dir) throws IOException
    {
        if (!dir.mkdirs() && !dir.isDirectory())
        {
            throw new IOException("Unable to create directory " + dir);
        }
    }

    /**
     * Copies a file, or a directory with everything below it, into a directory.
     */
    public static void copy(File source, File directory) throws IOException
    {
        copy(source, new File(directory, source.getName()), true, false);
    }

    /**
     * Copies a file or a directory to the target path.
     *
     * @param recursive whether a directory's contents are copied too
     * @param overwrite whether an existing target file is replaced; if not, it is an error
     */
    public static void copy(File source, File target, boolean recursive, boolean overwrite) throws IOException
    {
        if (source.isDirectory())
        {
            mkdirs(target);
            final File[] children = source.listFiles();
            for (int i = 0; recursive && (children != null) && (i < children.length); i++)
            {
                copy(children[i], new File(target, children[i].getName()), true, overwrite);
            }
        }
        else if (overwrite)
        {
            java.nio.file.Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else
        {
            java.nio.file.Files.copy(source.toPath(), target.toPath());
        }
    }

    /**
     * Copies the stream to the file, then closes the stream.
     */
    public static void copy(InputStream in, File target) throws IOException
    {
        try (InputStream input = in; OutputStream out = new FileOutputStream(target))
        {
            input.transferTo(out);
        }
    }

    /**
     * Closes the resource, if any, and drops any error.
     */
    public static void closeIgnoringExceptions(Closeable resource)
    {
        try
        {
            if (resource != null)
            {
                resource.close();
            }
        }
        catch (IOException e)
        {
            // nothing to report
        }
    }

    /**
     * @param prefix the start of the name
     * @param extension the extension, without the dot
     * @return a new empty file in the temporary folder
     */
    public static File getTempFile(String prefix, String extension) throws IOException
    {
        return createTempFile(prefix, "." + extension);
    }

    /**
     * @param prefix the start of the name
     * @param suffix the end of the name, with any dot
     * @return a new empty file in the temporary folder
     */
    public static File createTempFile(String prefix, String suffix) throws IOException
    {
        return java.nio.file.Files.createTempFile(prefix, suffix).toFile();
    }

    /**
     * @return a new empty directory in the temporary folder
     */
    public static File createTempDir(String prefix) throws IOException
    {
        return java.nio.file.Files.createTempDirectory(prefix).toFile();
    }
}
