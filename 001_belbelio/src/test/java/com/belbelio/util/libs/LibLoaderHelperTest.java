package com.belbelio.util.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.util.URLResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;

public class LibLoaderHelperTest
{
    @Test
    public void findsAVersionedLibraryInARegisteredFolderAndNamesTheMissingOne() throws Exception
    {
        final File folder = Files.createTempDirectory("native-libs").toFile();
        final File library = new File(folder, System.mapLibraryName("probe") + ".1");
        assertTrue(library.createNewFile());
        URLResolver.addFileSource(folder);
        assertEquals(library, LibLoaderHelper.resolve("probe", LibLoaderHelperTest.class));
        try
        {
            LibLoaderHelper.resolve("no_such_library_here", LibLoaderHelperTest.class);
            fail("a missing library was resolved");
        }
        catch (FileNotFoundException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(System.mapLibraryName("no_such_library_here")));
        }
        library.delete();
        folder.delete();
    }
}
