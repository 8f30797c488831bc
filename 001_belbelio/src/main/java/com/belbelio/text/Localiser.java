package com.belbelio.text;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localises the texts of an extension: a text that starts with '%' is a key of the extension's
 * "messages" bundle, which lies at the extension's root (or beside the anchor class). Other texts,
 * and keys that the bundle lacks, come back as they are.
 */
public class Localiser
{
    private static final String BUNDLE = "messages";

    private final ResourceBundle bundle;

    /**
     * @param root the root of the extension (a directory or a jar, as a URL)
     */
    public Localiser(final URL root)
    {
        final URLClassLoader loader = new URLClassLoader(new URL[] { root }, null);
        try
        {
            this.bundle = load(BUNDLE, loader);
        }
        finally
        {
            close(loader);
        }
    }

    private static void close(final URLClassLoader loader)
    {
        try
        {
            loader.close();
        }
        catch (IOException e)
        {
            // the bundle is already read; nothing more to do
        }
    }

    /**
     * @param anchor a class of the extension; its package holds the bundle
     */
    public Localiser(final Class<?> anchor)
    {
        final String pkg = anchor.getPackage() == null ? "" : anchor.getPackage().getName();
        final String name = pkg.isEmpty() ? BUNDLE : pkg.replace('.', '/') + "/" + BUNDLE;
        this.bundle = load(name, anchor.getClassLoader());
    }

    private static ResourceBundle load(final String name, final ClassLoader loader)
    {
        try
        {
            return ResourceBundle.getBundle(name, Locale.getDefault(), loader);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * @param text a text, or '%' and a key
     * @return the localised text
     */
    public String localise(final String text)
    {
        if ((text == null) || !text.startsWith("%") || (bundle == null))
        {
            return text;
        }
        final String key = text.substring(1);
        return bundle.containsKey(key) ? bundle.getString(key) : text;
    }
}
