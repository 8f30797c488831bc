package com.belbelio.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesTreesAndFiles() throws Exception
    {
        final File extension = folder.newFolder("linux");
        Files.mkdirs(new File(extension, "scripts"));
        Files.writeContent(new File(extension, "scripts/provider.py"), "print('\u00e9')", "UTF-8");
        final File os = new File(folder.getRoot(), "db/OS");
        Files.mkdirs(os);

        Files.copy(extension, os);
        assertEquals("print('\u00e9')", new String(Files.getContent(new File(os, "linux/scripts/provider.py")), "UTF-8"));

        final File target = folder.newFile("copy.xml");
        Files.copy(new ByteArrayInputStream(new byte[] { 1, 2 }), target);
        final File source = folder.newFile("config.xml");
        Files.writeContent(source, "<config/>", "UTF-8");
        Files.copy(source, target, false, true);
        assertArrayEquals(Files.getContent(source), Files.getContent(target));
        try
        {
            Files.copy(source, target, false, false);
            fail("copied over an existing file");
        }
        catch (IOException expected)
        {
        }
        try
        {
            Files.mkdirs(new File(source, "sub"));
            fail("made a directory below a file");
        }
        catch (IOException expected)
        {
        }
    }
}
