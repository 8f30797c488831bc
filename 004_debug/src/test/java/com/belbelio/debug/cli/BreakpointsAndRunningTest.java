package com.belbelio.debug.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DS breakpoints and running from the program's start, on the built-in dummy target's run control.
 * The dummy executes no code: it runs to the nearest enabled breakpoint and steps one instruction on.
 */
public class BreakpointsAndRunningTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs the lines as a DS script through Main and returns what it wrote to stdout and stderr.
     */
    private String run(String... lines) throws Exception {
        File target = folder.newFile();
        File script = folder.newFile("session.ds");
        Files.write(script.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        PrintStream systemErr = System.err;
        System.setProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION, "true");
        Launcher.setExitHandler(code -> { });
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(System.out);
        try {
            Main.main(new String[] { "--target", target.getPath(), "--script", script.getPath(), "--continue-on-error", "true" });
        } finally {
            System.setOut(systemOut);
            System.setErr(systemErr);
            Launcher.setExitHandler(new DefaultExitHandler());
            System.clearProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION);
            // the start set logging up on these streams: leave the next test none
            LogFactory.resetLogging();
        }
        return out.toString("UTF-8");
    }

    private static void assertInOrder(String output, String... expected) {
        int from = 0;
        for (String text : expected) {
            int at = output.indexOf(text, from);
            assertTrue("'" + text + "' missing in order from " + from + " of:\n" + output, at >= 0);
            from = at + text.length();
        }
    }

    @Test
    public void runsStepsAndStepsOutOnTheDummyTarget() throws Exception {
        String image = new File(getClass().getResource("/com/belbelio/debug/interpreter/ds/prog.axf").toURI()).getPath();
        // the dummy runs no code: LR is set to the return address that main's call leaves
        String output = run("file " + image, "break add", "continue", "set var $lr = 0x8029", "finish", "print $pc",
                "stepi", "set blocking-run-control off", "stepi", "print $pc", "quit");
        assertInOrder(output, "Breakpoint 1 at 0x00008000", "Execution stopped at breakpoint 1: 0x00008000",
                "Returned to main at prog.c:8", "Value returned is $2 = 0",
                // the PC follows the target to where it stops
                "$3 = 32808", "Execution stopped at 0x0000802C",
                // without blocking, as typed commands run, the stop still arrives before the next command
                "Execution stopped at 0x00008030", "$4 = 32816");
    }

    @Test
    public void breakpointsStopOrPassByTheirSettings() throws Exception {
        String output = run("break *0x100", "tbreak *0x200", "hbreak *0x300", "ignore 1 1", "condition 3 $pc == 0x104",
                "continue", "continue", "condition 3", "disable 1", "continue", "continue", "delete 3", "info breakpoints", "quit");
        // an ignored hit, a false condition and a disabled breakpoint pass on, round the address space
        assertEquals(Arrays.asList("Execution stopped at breakpoint 2: 0x00000200", "Execution stopped at breakpoint 1: 0x00000100",
                "Execution stopped at breakpoint 3: 0x00000300", "Execution stopped at breakpoint 3: 0x00000300"),
                Arrays.stream(output.split("\\r?\\n")).filter(line -> line.startsWith("Execution stopped")).collect(Collectors.toList()));
        assertInOrder(output, "Deleted temporary breakpoint 2", "Deleted breakpoint 3", "1   breakpoint keep n   0x00000100");
    }

    @Test
    public void runControlRefusesWhatTheStateForbids() throws Exception {
        String output = run("continue", "continue", "stepi", "interrupt", "interrupt", "finish", "thread 5", "core", "quit");
        assertInOrder(output, "The target is already running", "The target is running", "Execution stopped at 0x00000000",
                "The target is not running", "Cannot step out", "No thread 5", "Cores are not supported");
    }
}
