/*
 * Starts the program through Main as a user would, on the built-in dummy target, and checks the
 * exit code and printed output. runOnTheDummyTarget is the shared entry point. It sets the
 * connectionless property, installs an exit handler that records codes and merges System.err into
 * a captured System.out. In a finally block it restores the streams, the default exit handler and
 * the property, and resets logging. It is public and static, so it can be called without a
 * StartTest instance.
 */
package com.belbelio.debug.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's start as a user runs it: a DS script on the built-in dummy target.
 */
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsADsScriptOnTheDummyTarget() throws Exception {
        File target = folder.newFile("dummy.rvc");
        File script = folder.newFile("session.ds");
        // The script echoes, evaluates 1+2, which the first print reports as $1 = 3, lists the
        // registers, then quits.
        Files.write(script.toPath(), "echo hello\nprint 1+2\ninfo registers\nquit\n".getBytes(StandardCharsets.UTF_8));

        List<Integer> exitCodes = new ArrayList<Integer>();
        String output = runOnTheDummyTarget(exitCodes, "--target", target.getPath(), "--script", script.getPath());
        assertEquals(output, Integer.valueOf(Launcher.EXIT_CODE_SUCCESS), exitCodes.get(0));
        assertTrue(output, output.contains("Connected to stopped target"));
        assertTrue(output, output.contains("hello"));
        assertTrue(output, output.contains("$1 = 3"));
        // The dummy target's registers read as zero and are printed with eight hex digits, R0
        // before PC.
        assertTrue(output, output.matches("(?s).*\\bR0 +0x00000000.*\\bPC +0x00000000.*"));
    }

    /**
     * Runs the program from its start on the dummy target, as a user would, and gives what it
     * printed on both streams; the exit codes are added to exitCodes.
     */
    public static String runOnTheDummyTarget(List<Integer> exitCodes, String... arguments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        PrintStream systemErr = System.err;
        // Set before Main runs and cleared in finally, so only this run sees the connectionless
        // connection.
        System.setProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION, "true");
        Launcher.setExitHandler(exitCodes::add);
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // Errors go to the same buffer, so the returned text holds both streams in the order they
        // were written.
        System.setErr(System.out);
        try {
            Main.main(arguments);
        } finally {
            System.setOut(systemOut);
            System.setErr(systemErr);
            Launcher.setExitHandler(new DefaultExitHandler());
            System.clearProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION);
            LogFactory.resetLogging();
        }
        return out.toString("UTF-8");
    }

    @Test
    public void startsOnAJavaVersionThatIsABareMajorNumber() throws Exception {
        String version = System.getProperty("java.version");
        // A java.version that is a bare major number with no dots must still let --version
        // succeed; the real value is restored in finally.
        System.setProperty("java.version", "17");
        Main.setTestingMode(true);
        List<Integer> exitCodes = new ArrayList<Integer>();
        try {
            // --version needs no target or script, and only the exit code is checked.
            String output = runOnTheDummyTarget(exitCodes, "--version");
            assertEquals(output, Integer.valueOf(Launcher.EXIT_CODE_SUCCESS), exitCodes.get(0));
        } finally {
            Main.setTestingMode(false);
            System.setProperty("java.version", version);
        }
    }
}
