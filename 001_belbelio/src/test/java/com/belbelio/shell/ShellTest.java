package com.belbelio.shell;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ShellTest
{
    @Test
    public void runsInTheDirectoryAndReportsOutputAndStatus() throws Exception
    {
        final File directory = Files.createTempDirectory("shell").toFile().getCanonicalFile();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final int status = new Shell(directory, "pwd; read line; echo \"$line\" >&2; exit 3")
            .executeAndWait(out, err, new ByteArrayInputStream("typed\n".getBytes()));
        assertEquals(3, status);
        assertEquals(directory.getPath(), out.toString().trim());
        assertEquals("typed", err.toString().trim());
        directory.delete();
    }
}
