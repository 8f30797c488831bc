/*
 * Runs the tools' entry points on files written to a temporary folder: a configuration script, a
 * platform file and a probe configuration. Failures are checked by the identity of their Messages
 * constant, or by exact text where the error is a RuntimeException. The SWO test also compares the
 * RDDI event handler threads before and after the run, so a connection left open shows up as a new
 * live thread.
 */
package com.belbelio.debug.dtsl.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DTSL tools with their own main: ScriptValidator builds a script's configuration on a
 * platform file, and TraceCapture and SWOTraceCapture connect a configuration with a trace capture,
 * which fails at the probe (the probe stand-in has no device behind it).
 */
public class ToolsTest
{
    /**
     * PLAIN adds nothing, while TRACE registers a DSTREAMTraceCapture named DSTREAM, so the trace
     * tests can tell a configuration with a capture from one without.
     */
    private static final String SCRIPT = "from com.belbelio.debug.dtsl.configurations import DTSLv1\n"
            + "from com.belbelio.debug.dtsl.components import DSTREAMTraceCapture\n"
            + "class PLAIN(DTSLv1):\n"
            + "    pass\n"
            + "class TRACE(DTSLv1):\n"
            + "    def __init__(self, root):\n"
            + "        DTSLv1.__init__(self, root)\n"
            + "        self.addTraceCaptureInterface(DSTREAMTraceCapture(self, 'DSTREAM'))\n";

    /**
     * The JUnit rule removes the folder and every file in it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the file in the temporary folder, writes the content as UTF-8 and returns its path
     * for use as a tool argument.
     */
    private String file(String name, String content) throws Exception
    {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void scriptValidatorBuildsTheConfigurationOrNamesTheMissingClass() throws Exception
    {
        String platform = file("platform.xml", "<platform><device name=\"Cortex-M3\" type=\"Cortex-M3\"/></platform>");
        String script = file("config.py", SCRIPT);
        // Passes when main returns without throwing; its arguments are the platform file, the
        // script and the class name.
        ScriptValidator.main(new String[] { platform, script, "PLAIN" });
        try
        {
            // A class name the script lacks gives NO_SUCH_CONFIGURATION.
            ScriptValidator.testConfig(platform, script, "NONE", new String[0]);
            fail();
        }
        catch (DTSLException e)
        {
            assertSame(Messages.NO_SUCH_CONFIGURATION, e.getFormattedMessage().getMessage());
        }
    }

    @Test
    public void traceCaptureNeedsACaptureAndFailsCleanlyAtTheProbe() throws Exception
    {
        String script = file("config.py", SCRIPT);
        String probe = file("board.rvc", "<RVConfigUtility><rddi type=\"rddi-debug-rvi\"/><device name=\"Cortex-M3\"/></RVConfigUtility>");
        try
        {
            // PLAIN has no trace capture, so the constructor throws a RuntimeException with this
            // exact text rather than a DTSLException.
            new TraceCapture(probe, "TCP:plain", script, "PLAIN", null);
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("Trace capture is not supported by this configuration", e.getMessage());
        }
        TraceCapture capture = new TraceCapture(probe, "TCP:trace", script, "TRACE", null);
        try
        {
            // The capture exists, so the failure moves on to starting it at the probe.
            capture.captureTrace(1, -1);
            fail();
        }
        catch (DTSLException e)
        {
            assertSame(Messages.CAPTURE_START_FAILED, e.getFormattedMessage().getMessage());
        }
        finally
        {
            // Disconnects even when the start did not fail as expected.
            capture.disconnect();
        }
    }

    /**
     * Collects the live threads whose names start with the RDDI event handler prefix, so the SWO
     * test can compare them before and after its run.
     */
    private static Set<Thread> probeEventThreads()
    {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().startsWith("RDDI event handler thread"))
            {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** The SWO port cannot be stopped either: the error ends main, and the probe is disconnected. */
    @Test(timeout = 60000)
    public void swoTraceCaptureEndsWithItsErrorAndDisconnects() throws Exception
    {
        // The SWO capture is registered through the stream capture interface, not through
        // addTraceCaptureInterface.
        String script = file("swo.py", "from com.belbelio.debug.dtsl.configurations import DTSLv1\n"
                + "from com.belbelio.debug.dtsl.components import SWOStreamingTraceCapture\n"
                + "class SWO(DTSLv1):\n"
                + "    def __init__(self, root):\n"
                + "        DTSLv1.__init__(self, root)\n"
                + "        self.addStreamTraceCaptureInterface(SWOStreamingTraceCapture(self, 'SWO'))\n");
        String probe = file("board.rvc", "<RVConfigUtility><rddi type=\"rddi-debug-rvi\"/><device name=\"Cortex-M3\"/></RVConfigUtility>");
        Set<Thread> before = probeEventThreads();
        try
        {
            // Options go in name and value pairs, and main lets the DTSLException escape to the
            // caller.
            SWOTraceCapture.main(new String[] { "--rvcFile", probe, "--address", "TCP:swo", "--dtslScript", script, "--dtslConfig", "SWO" });
            fail();
        }
        catch (DTSLException e)
        {
            assertSame(Messages.STOP_CHAN_FAILED, e.getFormattedMessage().getMessage());
        }
        // Every event handler thread still alive must have existed before the run, which shows the
        // probe connection opened by main was closed.
        assertTrue(before.containsAll(probeEventThreads()));
    }
}
