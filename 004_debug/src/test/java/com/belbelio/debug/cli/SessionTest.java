package com.belbelio.debug.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A session of commands typed on the console, as a user runs it without a script, on the built-in
 * dummy target: blocks span several typed lines, and quit ends the session.
 */
public class SessionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs Main with the lines typed on the console and returns what it wrote; the exit codes that
     * it gave are added to exitCodes.
     */
    private String session(String typed, List<Integer> exitCodes, String... arguments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        InputStream systemIn = System.in;
        System.setProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION, "true");
        Launcher.setExitHandler(exitCodes::add);
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
        try {
            Main.main(arguments);
        } finally {
            System.setIn(systemIn);
            System.setOut(systemOut);
            Launcher.setExitHandler(new DefaultExitHandler());
            System.clearProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION);
            LogFactory.resetLogging();
        }
        return out.toString("UTF-8");
    }

    @Test
    public void typedCommandsRunUntilQuit() throws Exception {
        String typed = "define twice\nprint $arg0 * 2\nend\ntwice 21\nif $1 == 42\necho yes\nend\nquit\necho after quit\n";
        List<Integer> exitCodes = new ArrayList<Integer>();
        String output = session(typed, exitCodes, "--target", folder.newFile("dummy.rvc").getPath());

        assertEquals(output, Integer.valueOf(Launcher.EXIT_CODE_SUCCESS), exitCodes.get(0));
        assertTrue(output, output.matches("(?s).*\\$1 = 42.*yes.*Disconnected from stopped target.*"));
        assertFalse(output, output.contains("after quit"));
        assertEquals(output, 1, output.split("Disconnected from").length - 1);
    }

    /**
     * CMM and Jython sessions end with the disconnect, once, as DS sessions do: the CMM interpreter
     * ends the connection itself, the Jython one leaves it to the controller.
     */
    @Test
    public void cmmAndJythonSessionsReportTheDisconnect() throws Exception {
        String target = folder.newFile("dummy.rvc").getPath();
        String cmm = session("PRINT \"cmm\"\n", new ArrayList<Integer>(), "--target", target, "--script-language", "cmm");
        String jython = session("print(6 * 7)\n", new ArrayList<Integer>(), "--target", target, "--script-language", "jython");
        assertTrue(cmm, cmm.matches("(?s).*cmm.*Disconnected from stopped target Dummy Connection\\s*"));
        assertTrue(jython, jython.matches("(?s).*42.*Disconnected from stopped target Dummy Connection\\s*"));
        assertEquals(cmm + jython, 2, (cmm + jython).split("Disconnected from").length - 1);
    }
}
