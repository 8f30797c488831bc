/*
 * Tests TadReader's conversion of a folder of .tad files into a single properties file, both
 * through main and through tadConversion. The tadFolder helper writes name/content pairs into a
 * fresh folder. The expected output shows MPXS30.tad handled before mqx.tad and notes.txt skipped.
 * Comments, lines outside a section and lines without '=' are dropped. A comma line with more than
 * three parts raises TadParseException.
 */
package com.belbelio.debug.os.mqx.tadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TadReader's command line turns a folder of TAD files into one properties file.
 */
public class TadReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The arguments alternate between file name and content, so an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1. A second call in the same test fails because the
     * folder "tads" already exists.
     */
    private File tadFolder(String... nameThenContent) throws Exception {
        File tads = folder.newFolder("tads");
        for (int i = 0; i < nameThenContent.length; i += 2) {
            Files.write(new File(tads, nameThenContent[i]).toPath(), nameThenContent[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return tads;
    }

    @Test
    public void foldersOfTadFilesBecomeOnePropertiesFile() throws Exception {
        File tads = tadFolder(
                "mqx.tad", "; comment\n[MSG:TASK_STATE]\n0x1a = Blocked\tnow\n2 = Ready\n[no section]\nnoequals\n",
                "MPXS30.tad", "# comment\nERR, 5, Bad value\n",
                "notes.txt", "X = 1\n");
        File out = new File(folder.getRoot(), "values.properties");

        TadReader.main(new String[] { tads.getPath(), out.getPath() });

        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // Each key is built from the file's base name, the part of the section after the colon,
        // and the entry's key, so 0x1a becomes mqx_TASK_STATE_0x1A with its hex digits uppercased.
        // The tab in "Blocked\tnow" is removed from the value. The comma line ERR, 5, Bad value
        // becomes MPXS30_ERR_5 with the leading space kept in its value.
        assertEquals(Arrays.asList(TadReader.MSG_COPYRIGHT.trim(), TadReader.MSG_WARNING.trim(), "",
                "#From file: \"MPXS30.tad\" ",
                "MPXS30_ERR_5= Bad value", "",
                "#From file: \"mqx.tad\" ", "",
                "#Section: \"MSG:TASK_STATE\"",
                "mqx_TASK_STATE_0x1A=Blockednow",
                "mqx_TASK_STATE_2=Ready"), lines);
    }

    @Test
    public void specialLinesNeedThreeParts() throws Exception {
        // Four comma-separated parts instead of three make tadConversion throw.
        File tads = tadFolder("MPXS30.tad", "ERR, 5, Bad, value\n");
        try {
            TadReader.tadConversion(tads.getPath(), new File(folder.getRoot(), "out.properties").getPath());
            fail();
        } catch (TadParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected format in TAD file: '"));
        }
    }
}
