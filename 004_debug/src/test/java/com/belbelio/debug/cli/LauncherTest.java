/*
 * Drives Launcher.main with argument arrays and checks the exit code of each launch and the
 * message written to standard error. setUp installs an exit handler that records codes instead of
 * ending the process, turns logging set-up off, turns debug mode on and sends System.err into a
 * buffer. tearDown undoes these in reverse order, returning each setting to its default. Tests
 * whose launch succeeds read the resulting settings from Launcher.getLaunchSettings(). These
 * settings are static, so a later test sees any of them that is left changed.
 */
package com.belbelio.debug.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line rules of the Launcher: what it accepts, and what it refuses with its message
 * and exit code 1. Debug mode stops each launch before it connects.
 */
public class LauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds every exit code the handler receives, in order, and is cleared before each launch.
     */
    private final List<Integer> exitCodes = new ArrayList<Integer>();
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    /**
     * Holds the real standard error so that tearDown can put it back.
     */
    private PrintStream systemErr;

    @Before
    public void setUp() {
        // The handler records the code instead of exiting, so one test can make several launches
        // in the same JVM.
        Launcher.setExitHandler(exitCodes::add);
        Launcher.setInitLogging(false);
        Launcher.setDebug(true);
        systemErr = System.err;
        System.setErr(new PrintStream(errors, true));
    }

    @After
    public void tearDown() {
        System.setErr(systemErr);
        Launcher.setDebug(false);
        Launcher.setInitLogging(true);
        Launcher.setExitHandler(new DefaultExitHandler());
    }

    /**
     * Clears the captured codes and error text, runs one launch and requires exactly one exit code
     * from it: none, or two, fails the test.
     */
    private int launch(String... args) {
        exitCodes.clear();
        errors.reset();
        Launcher.main(args);
        assertEquals(1, exitCodes.size());
        return exitCodes.get(0);
    }

    /**
     * The expected message only has to appear somewhere in the error text, which may hold more.
     */
    private void assertRefused(String expectedMessage, String... args) {
        assertEquals(Launcher.EXIT_CODE_ERROR, launch(args));
        assertTrue(errors.toString(), errors.toString().contains(expectedMessage));
    }

    @Test
    public void helpAndVersionEndTheLaunch() {
        assertEquals(Launcher.EXIT_CODE_SUCCESS, launch("--help"));
        assertEquals(Launcher.EXIT_CODE_SUCCESS, launch("--version"));
    }

    @Test
    public void badOptionsAreRefused() {
        // An unknown option, a stray argument after a valid option and a value after an option
        // that takes none are each reported as unrecognised.
        assertRefused(Messages.UNRECOGNISED_OPTION.format("--bogus").getLocalisedValue(), "--bogus");
        assertRefused(Messages.UNRECOGNISED_OPTION.format("stray").getLocalisedValue(), "--version", "stray");
        assertRefused(Messages.UNRECOGNISED_OPTION.format("maybe").getLocalisedValue(), "--stop-on-connect", "maybe");
    }

    @Test
    public void missingValuesAreRefused() {
        assertRefused(Messages.NO_SCRIPT.getLocalisedValue(), "--script");
        // An empty value after '=' counts as no script at all.
        assertRefused(Messages.NO_SCRIPT.getLocalisedValue(), "--script=");
        assertRefused(Messages.NO_ARG.getLocalisedValue(), "--script-language");
    }

    @Test
    public void missingFilesAndTargetsAreRefused() throws Exception {
        File missing = new File(folder.getRoot(), "missing.ds");
        // A script path that does not exist is refused, and the message names that path.
        assertRefused(Messages.FILE_DOES_NOT_EXIST.format(missing.getPath()).getLocalisedValue(), "--script", missing.getPath());

        File script = folder.newFile("init.ds");
        // A script alone is not enough: without --target the launch is refused.
        assertRefused(Messages.NO_TARGET.getLocalisedValue(), "--script", script.getPath());
        // Port 70000 is above the largest TCP port, 65535, which the message receives as a long.
        assertRefused(Messages.HOST_PORT_TOO_HIGH.format(70000, 65535L).getLocalisedValue(), "--target", "localhost:70000");
    }

    @Test
    public void theLastScriptWinsAndItsExtensionChoosesTheLanguage() throws Exception {
        File cmm = folder.newFile("first.cmm");
        File ds = folder.newFile("second.ds");
        File target = folder.newFile("core.ini");

        // Of the two --script options the later one, second.ds, is kept, and its .ds extension
        // makes the language DS although the first script ended in .cmm.
        assertEquals(Launcher.EXIT_CODE_SUCCESS, launch("--script", cmm.getPath(), "--target", target.getPath(), "--script", ds.getPath()));
        // The launcher stores the script as an absolute file, so the test compares it with
        // getAbsoluteFile().
        assertEquals(ds.getAbsoluteFile(), Launcher.getLaunchSettings().getScript());
        assertEquals(ScriptingLanguage.DS, Launcher.getLaunchSettings().getScriptingLanguage());
        assertFalse(Launcher.getLaunchSettings().isInteractive());

        // An explicit --script-language wins over the .ds extension, and --interactive makes the
        // session interactive.
        assertEquals(Launcher.EXIT_CODE_SUCCESS, launch("--script-language", "jython", "--script", ds.getPath(), "--interactive", "--target", target.getPath()));
        assertEquals(ScriptingLanguage.JYTHON, Launcher.getLaunchSettings().getScriptingLanguage());
        assertTrue(Launcher.getLaunchSettings().isInteractive());
    }

    @Test
    public void semihostingFilesAreOpenedOrRefused() throws Exception {
        File target = folder.newFile("core.ini");
        File output = folder.newFile("out.txt");
        // The output file starts with text so that the length check below can show that it was
        // truncated.
        Files.write(output.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        File missing = new File(folder.getRoot(), "in.txt");
        assertRefused(Messages.FILE_DOES_NOT_EXIST.format(missing.getPath()).getLocalisedValue(),
                "--semihosting-input", missing.getPath(), "--target", target.getPath());
        // "top" is not an address, so --top-mem is refused.
        assertRefused(Messages.INVALID_ADDRESS.format("top").getLocalisedValue(), "--top-mem", "top", "--target", target.getPath());

        assertEquals(Launcher.EXIT_CODE_SUCCESS, launch("--semihosting-output", output.getPath(), "--top-mem", "0x20000",
                "--disable-semihosting", "--target", target.getPath()));
        // A length of 0 shows that the old contents were discarded when the launch opened the file
        // for semihosting output.
        assertEquals(0, output.length());
        assertTrue(Launcher.getLaunchSettings().getStdout() instanceof FileOutputStream);
        // The value 0x20000 is read as hexadecimal, giving 131072.
        assertEquals(0x20000, Launcher.getLaunchSettings().getTopMem());
        assertEquals(Boolean.TRUE, Launcher.getLaunchSettings().getDisableSemihosting());
    }

    @Test
    public void theNegatedHelpIsAccepted() {
        // --no-help after --help is accepted, and the launch still ends with success.
        assertEquals(Launcher.EXIT_CODE_SUCCESS, launch("--help", "--no-help", "--version"));
    }
}
