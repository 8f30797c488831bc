/*
 * Tests the command line front end by calling mainWithResult with argument arrays and capturing
 * standard output and error, so the exit code comes back as a return value and printed text can be
 * checked. Covers option parsing, programming an ELF image built in memory through the recording
 * script, reading confirmations from piped standard input, and opening a configuration named by a
 * bare file name.
 */
package com.belbelio.debug.flashprogrammer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlashProgrammerCLITest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every run call in a test and never cleared, so each contains check also sees text
     * printed by earlier calls.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Sends standard output and error into the buffers only while the CLI runs; the finally block
     * restores the real streams even if it throws.
     */
    private int run(String... args)
    {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try
        {
            return FlashProgrammerCLI.mainWithResult(args);
        }
        finally
        {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    @Test
    public void answersHelpAndRefusesBadOption()
    {
        // Help exits with 0 and prints the usage.
        assertEquals(0, run("-h"));
        assertTrue(out.toString().contains("--flashConfig <file>"));

        // Usage errors exit with 2: here an unknown option, and below an image given without the
        // required flashConfig option.
        assertEquals(2, run("--flashConfig", "x.xml", "--bogus"));
        assertTrue(err.toString().contains("Unrecognized option: --bogus"));

        assertEquals(2, run("image.axf"));
        assertTrue(err.toString().contains("Required option flashConfig not specified"));
    }

    /** An ELF image with one segment of 4 bytes at 0x1010 is programmed at offset 0x10 of region 0x1000. */
    @Test
    public void programsElfImage() throws Exception
    {
        File config = tmp.newFile("flash.xml");
        Files.write(config.toPath(), ("<flash_config><device name=\"NOR0\">"
                + "<region address=\"0x1000\" size=\"0x100\"/>"
                + "<method script=\"FDB://recording.py\" class=\"RecordingMethod\"/>"
                + "<parameter name=\"status\" value=\"STATE_RETAINED\"/>"
                + "</device></flash_config>").getBytes(StandardCharsets.UTF_8));
        // The 88-byte buffer holds the image that the test comment describes; its last four bytes
        // are the segment data 1, 2, 3, 4.
        ByteBuffer elf = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        elf.put(new byte[] { 0x7f, 'E', 'L', 'F', 1, 1, 1 }).position(16);
        elf.putShort((short) 2).putShort((short) 40).putInt(1).putInt(0x1010).putInt(52).putInt(0).putInt(0);
        elf.putShort((short) 52).putShort((short) 32).putShort((short) 1).putShort((short) 40).putShort((short) 0).putShort((short) 0);
        elf.putInt(1).putInt(84).putInt(0x1010).putInt(0x1010).putInt(4).putInt(4).putInt(5).putInt(4);
        elf.put(new byte[] { 1, 2, 3, 4 });
        File image = tmp.newFile("image.axf");
        Files.write(image.toPath(), elf.array());
        File output = new File(tmp.getRoot(), "written.txt");
        // The folder of recording.py becomes the search directory through --flashDir.
        String methods = new File(getClass().getResource("/com/belbelio/debug/flashprogrammer/recording.py").toURI()).getParent();

        // --parameters takes the device name, a colon and comma-separated name=value pairs; output
        // is set only here. The expected line is region 0, offset 0x1010 - 0x1000 = 0x10, then the
        // bytes 01020304.
        int result = run("--flashConfig", config.getPath(), "--flashDir", methods, "--parameters",
                "NOR0:output=" + output.getPath() + ",status=STATE_RETAINED", image.getPath());

        assertEquals(err.toString(), 0, result);
        assertEquals("0 10 01020304\n", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
        assertTrue(out.toString().contains("Target status is STATE_RETAINED"));
    }

    /** Answers piped in at once reach each confirmation in turn. */
    @Test
    public void readsEachConfirmationFromPipedInput() throws Exception
    {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        // Both answers are in the stream before the first question, so the second confirmation
        // gets y only if reading the first leaves the rest of the input in place.
        System.setIn(new ByteArrayInputStream("y\ny\n".getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(out, true));
        try
        {
            FlashProgrammerCLI cli = new FlashProgrammerCLI(tmp.newFile());
            assertTrue(cli.confirmOperation("Erase the device?"));
            assertTrue(cli.confirmOperation("Program the device?"));
        }
        finally
        {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
    }

    /** A bare configuration file name: its folder, the working directory, is the search path. */
    @Test
    public void opensABareConfigurationFileName() throws Exception
    {
        String method = new File(getClass().getResource("/com/belbelio/debug/flashprogrammer/recording.py").toURI()).getPath();
        // Created in the working directory rather than the temporary folder so that its bare name
        // opens it, and deleted in the finally block. The method script is an absolute path, so it
        // is found without any search directory.
        File config = File.createTempFile("flash", ".xml", new File(System.getProperty("user.dir")));
        try
        {
            Files.write(config.toPath(), ("<flash_config><device name=\"NOR0\"><region address=\"0x1000\" size=\"0x100\"/>"
                    + "<method script=\"" + method + "\" class=\"RecordingMethod\"/></device></flash_config>").getBytes(StandardCharsets.UTF_8));

            // No image is given, and the run must still end with success.
            assertEquals(err.toString(), 0, run("--flashConfig", config.getName()));
            assertTrue(out.toString().contains("Flash programming completed."));
        }
        finally
        {
            config.delete();
        }
    }
}
