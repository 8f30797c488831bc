package com.belbelio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class PathsTest
{
    @Test
    public void recognisesAbsolutePathsOfEitherHost()
    {
        assertTrue(Paths.isAbsolute("/usr/src/a.c"));
        assertTrue(Paths.isAbsolute("C:\\work\\a.c"));
        assertTrue(Paths.isAbsolute("c:/work/a.c"));
        assertTrue(Paths.isAbsolute("\\\\server\\share\\a.c"));
        assertFalse(Paths.isAbsolute("src/a.c"));
        assertFalse(Paths.isAbsolute("C:a.c"));
    }

    @Test
    public void splitsPathsIntoComponents()
    {
        assertEquals(Arrays.asList("", "usr", "src", "a.c"), Paths.pathToList("/usr/src/a.c"));
        assertEquals(Arrays.asList("C:", "src", "a.c"), Paths.pathToList("C:\\src/a.c"));
        assertEquals("report.txt", FilePath.getLeafName("dir\\sub/report.txt"));
        assertEquals("report.txt", FilePath.getLeafName("report.txt"));
    }

    @Test
    public void expandsHomeAndVariables()
    {
        final Map<String, String> vars = Collections.singletonMap("sdir", "/scripts");
        assertEquals(new File("/scripts/init.ds"), Paths.expandFilename("$sdir/init.ds", vars));
        assertEquals(new File("/scripts/init.ds"), Paths.expandFilename("${sdir}/init.ds", vars));
        assertEquals(new File(System.getProperty("user.home"), "init.ds"), Paths.expandFilename("~/init.ds"));
        assertEquals(new File("$no_such_variable_here/init.ds"), Paths.expandFilename("$no_such_variable_here/init.ds", vars));
        assertEquals(new File("/custom/a"), Paths.expandFilename("$PATH/a", Collections.singletonMap("PATH", "/custom")));
        assertEquals(new File(System.getenv("PATH") + "/a"), Paths.expandFilename("$PATH/a"));
    }
}
