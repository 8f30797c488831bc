package com.belbelio.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class URLResolverTest
{
    @Test
    public void aJarLocationIsExtractedAsAFolder() throws Exception
    {
        final File folder = Files.createTempDirectory("extension").toFile();
        final File jar = new File(folder, "linux.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
        {
            out.putNextEntry(new JarEntry("scripts/provider.py"));
            out.write("print 1\n".getBytes());
        }
        final URL root = URLFactory.composeURL(jar.toURI().toURL(), "");
        assertEquals("jar:" + jar.toURI().toURL() + "!/", root.toString());
        final File extracted = URLResolver.resolve(root, new File(folder, "tmp"));
        assertEquals("print 1\n", new String(Files.readAllBytes(new File(extracted, "scripts/provider.py").toPath())));
        final URL directory = URLFactory.composeURL(folder.toURI().toURL(), "logo.png");
        assertEquals(new File(folder, "logo.png"), URLResolver.resolve(directory, folder));
    }
}
