/*
 * Tests the flash programmer end to end with the RecordingMethod class of recording.py from the
 * test resources. Each test writes a configuration into a temporary folder, opens a programmer on
 * it and programs a few bytes. The parameters name an output file and the target status the method
 * is to report. The assertions expect one line per programmed block in that file, holding the
 * region index, the offset and the bytes in hex.
 */
package com.belbelio.debug.flashprogrammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlashProgrammerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A client that never cancels, confirms every question, ignores messages and returns no
     * progress reporter for any operation.
     */
    private static final IFlashClient CLIENT = new IFlashClient()
    {
        @Override
        public boolean isCancelled()
        {
            return false;
        }

        @Override
        public IProgress operationStarted(String description, long totalWork)
        {
            return null;
        }

        @Override
        public void message(MessageLevel level, String message)
        {
        }

        @Override
        public boolean confirmOperation(String question)
        {
            return true;
        }
    };

    /**
     * Wraps the device elements in a flash_config root, then opens a programmer whose only search
     * directory, handed to the factory, is the folder holding recording.py.
     */
    private IFlashProgrammer open(String devices) throws Exception
    {
        File config = tmp.newFile();
        Files.write(config.toPath(), ("<flash_config>" + devices + "</flash_config>").getBytes(StandardCharsets.UTF_8));
        File methods = new File(getClass().getResource("recording.py").toURI()).getParentFile();
        return FlashProgrammerFactory.getProgrammer(config, Collections.singletonList(methods), CLIENT, null);
    }

    private static final String NOR0 = "<device name=\"NOR0\"><region address=\"0x0\" size=\"0x100\"/>"
            + "<method script=\"FDB://recording.py\" class=\"RecordingMethod\"/></device>";

    /**
     * output names written.txt in the temporary folder; status is the value the method is told to
     * report.
     */
    private Map<String, String> parameters(String status)
    {
        Map<String, String> parameters = new java.util.HashMap<String, String>();
        parameters.put("output", new File(tmp.getRoot(), "written.txt").getPath());
        parameters.put("status", status);
        return parameters;
    }

    /**
     * Joins the messages of the whole cause chain, so an assertion finds text from a wrapped
     * Python error at any depth.
     */
    private static String messages(Throwable e)
    {
        StringBuilder text = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause())
        {
            text.append(t.getLocalizedMessage()).append('\n');
        }
        return text.toString();
    }

    /** The status only gets worse, and a fatal one stops all further programming. */
    @Test
    public void targetStatusStopsProgrammingOnceFatal() throws Exception
    {
        IFlashProgrammer programmer = open(NOR0);
        // The second call reports STATE_RETAINED, yet close still gives HAS_RESET, because the
        // recorded status never moves back to a less severe constant.
        programmer.program("NOR0", 0, 0x10, new byte[] { 1 }, parameters("HAS_RESET"));
        programmer.program("NOR0", 0, 0x11, new byte[] { 2 }, parameters("STATE_RETAINED"));
        assertEquals(TargetStatus.HAS_RESET, programmer.close());

        // Both calls, at 0x12 and 0x13, must fail. The expected output has a line for 0x12 but
        // none for 0x13, so the first call still reaches the method and fails on its fatal status,
        // while the second is refused before anything is written.
        for (int offset = 0x12; offset < 0x14; offset++)
        {
            try
            {
                programmer.program("NOR0", 0, offset, new byte[] { 3 }, parameters("POWER_CYCLE_REQUIRED"));
                fail();
            }
            catch (FlashProgrammerException e)
            {
                assertTrue(messages(e), messages(e).contains("target needs a power cycle"));
            }
        }
        assertEquals(TargetStatus.POWER_CYCLE_REQUIRED, programmer.close());
        assertEquals("0 10 01\n0 11 02\n0 12 03\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "written.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void methodErrorsAreFlashProgrammerExceptions() throws Exception
    {
        IFlashProgrammer programmer = open(NOR0);
        try
        {
            programmer.program("NOR0", 0, 0, new byte[] { 1 }, parameters("FAIL"));
            fail();
        }
        catch (FlashProgrammerException e)
        {
            assertTrue(messages(e), messages(e).contains("Flash method programming failed"));
            assertTrue(messages(e), messages(e).contains("flash write failed"));
        }
        try
        {
            // Two bytes at 0xff end at 0x101, past the 0x100 bytes of region 0, so this write is
            // refused, with the offset given in decimal as 255.
            programmer.program("NOR0", 0, 0xff, new byte[] { 1, 2 }, parameters("STATE_RETAINED"));
            fail();
        }
        catch (FlashProgrammerException e)
        {
            assertTrue(messages(e), messages(e).contains("cannot write 2 bytes at offset 255"));
        }
    }

    @Test
    public void badConfigurationsAreRefused() throws Exception
    {
        // Each case pairs a device with text its error must contain: no method, unclosed XML, a
        // non-numeric region address, and a class the script does not define.
        String[][] cases = {
            { "<device name=\"NOR1\"><region address=\"0x0\" size=\"0x100\"/></device>", "No flash method given for device NOR1" },
            { "<device name=\"NOR2\">", "line 1" },
            { "<device name=\"NOR3\"><region address=\"zero\" size=\"0x100\"/><method script=\"a.py\" class=\"A\"/></device>", "in element region" },
            { "<device name=\"NOR4\"><method script=\"FDB://recording.py\" class=\"Missing\"/></device>", "has no function Missing" },
        };
        for (String[] c : cases)
        {
            try
            {
                open(c[0]);
                fail(c[0]);
            }
            catch (FlashProgrammerException e)
            {
                assertTrue(messages(e), messages(e).contains("Flash configuration"));
                assertTrue(messages(e), messages(e).contains(c[1]));
            }
        }
    }
}
