/*
 * Runs Main end to end on real target kinds and on a configuration database built in a temporary
 * folder, then checks each run's exit code and printed messages. file writes inputs under the
 * temporary root. launch sends System.out and System.err into one buffer, points user.home at the
 * temporary root and records exit codes through the Launcher's exit handler, then restores all of
 * these in a finally block. assertLicenceRefused and database both build on launch, so every run
 * starts from an empty buffer and logging that the run before has reset.
 */
package com.belbelio.debug.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.targetaccess.device.Messages;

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
 * A real target, named as a user names it, runs through DTSL, target access and the probe
 * stand-in to the licence check, which refuses: the session ends with the licence error and exit
 * code 1. A configuration database gives the probe configuration, the DTSL script and its
 * configuration, whose options come from --dtsl-options.
 */
public class RealTargetTest {

    /**
     * Minimal probe configuration naming a Cortex-M3 device. It is written both as a direct
     * --target file and into the database's board folder.
     */
    private static final String PROBE = "<RVConfigUtility><rddi type=\"rddi-debug-rvi\"/><device name=\"Cortex-M3\"/></RVConfigUtility>";

    private static final String PLATFORM = "<platform_data xmlns=\"http://www.belbelio.com/project_type\" type=\"HARDWARE\">"
            + "<project_type type=\"BARE_METAL\"><name language=\"en\">Bare Metal Debug</name>"
            + "<execution_environment id=\"BARE_METAL\"><name language=\"en\">Bare Metal Debug</name>"
            + "<param id=\"config_file\" default=\"CDB://board.rvc\"/>"
            + "<param id=\"dtsl_config_script\" default=\"CDB://dtsl_config_script.py\"/>"
            + "<activity type=\"ICE_DEBUG\"><name language=\"en\">Debug Cortex-M3</name>"
            + "<param id=\"dtsl_config\" default=\"DSTREAM\"/></activity>"
            + "</execution_environment></project_type></platform_data>";

    /**
     * The one integer option, size, labelled Size, is what the .dtslopts files set; a value that
     * is not a number is reported under the label Size.
     */
    private static final String DTSL_SCRIPT = "from com.belbelio.debug.dtsl.configurations import DTSLv1\n"
            + "class DSTREAM(DTSLv1):\n"
            + "    @staticmethod\n"
            + "    def getOptionList():\n"
            + "        return [DTSLv1.integerOption('size', 'Size', defaultValue=0x1000)]\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every launch in a test; launch resets it, so each assertion sees only the latest
     * run's output.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private File file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Parent folders are created so that names with directories, such as the database paths,
        // can be written; writing an existing name overwrites it, so x.ds can be written again
        // with new content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private int launch(String... args) throws Exception {
        // Only the first recorded code is returned; exitCodes.get(0) throws if Main returned
        // without calling the exit handler.
        List<Integer> exitCodes = new ArrayList<Integer>();
        output.reset();
        PrintStream systemOut = System.out;
        PrintStream systemErr = System.err;
        String home = System.getProperty("user.home");
        // user.home points at the temporary root for the run and is put back afterwards, so
        // anything the program reads or writes under the home folder stays inside the temporary
        // folder.
        System.setProperty("user.home", folder.getRoot().getPath());
        Launcher.setExitHandler(exitCodes::add);
        System.setOut(new PrintStream(output, true, "UTF-8"));
        // System.err is set to the new System.out, so both streams land in output in the order
        // they were written.
        System.setErr(System.out);
        try {
            Main.main(args);
        } finally {
            // Restoring happens in finally even when Main throws, so a failing run does not leave
            // later tests with redirected streams, the recording exit handler or a changed
            // user.home.
            System.setOut(systemOut);
            System.setErr(systemErr);
            System.setProperty("user.home", home);
            Launcher.setExitHandler(new DefaultExitHandler());
            // Logging is reset after every run, so the next launch does not inherit what this run
            // set up.
            LogFactory.resetLogging();
        }
        return exitCodes.get(0);
    }

    private void assertLicenceRefused(String connectionType, String... args) throws Exception {
        // Expects EXIT_CODE_ERROR plus the LICENSE_ERROR text naming exactly the one connection
        // type given. The whole buffer is the assertion message, so a failure shows everything the
        // run printed.
        assertEquals(Integer.valueOf(Launcher.EXIT_CODE_ERROR), Integer.valueOf(launch(args)));
        String refusal = Messages.LICENSE_ERROR.format("No licence is available for connection types [" + connectionType + "]").getLocalisedValue();
        assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains(refusal));
    }

    @Test
    public void everyRealTargetEndsWithTheLicenceRefusal() throws Exception {
        String script = file("x.ds", "print 1\n").getPath();
        File probe = file("board.rvc", PROBE);
        // Each target form is expected to map to one connection type: a .rvc probe file gives
        // dstream, host:port gives gdbserver, and an .ini file, even an empty one, gives snapshot.
        assertLicenceRefused("dstream", "--target", probe.getPath(), "--script", script);
        assertLicenceRefused("gdbserver", "--target", "localhost:3333", "--script", script);
        assertLicenceRefused("snapshot", "--target", file("core.ini", "").getPath(), "--script", script);
    }

    /** Writes the database and returns the options that choose its activity, then the script. */
    private List<String> database(String script) throws Exception {
        // The test expects --target-db-platform "Acme - Board2" to select this Boards/Acme/Board2
        // folder.
        file("db/Boards/Acme/Board2/project_types.xml", PLATFORM);
        file("db/Boards/Acme/Board2/board.rvc", PROBE);
        file("db/Boards/Acme/Board2/dtsl_config_script.py", DTSL_SCRIPT);
        // Returned as a mutable ArrayList so callers can append to it and replace entries by
        // index. Index 7 holds the operation value "Debug Cortex-M3", and the script path is last
        // until a caller appends more.
        return new ArrayList<String>(List.of("--target-db-root-dir", new File(folder.getRoot(), "db").getPath(), "--target-db-platform", "Acme - Board2",
                "--target-db-project", "Bare Metal Debug", "--target-db-operation", "Debug Cortex-M3", "--script", file("x.ds", script).getPath()));
    }

    @Test
    public void configurationDatabaseAndDtslOptionsLeadToTheLicenceRefusal() throws Exception {
        List<String> args = database("print 1\n");
        // USB:1 with the database's DSTREAM activity is expected to give the dstream connection
        // type; size=0x2000 is a valid integer for the size option.
        args.addAll(List.of("--target", "USB:1", "--dtsl-options", file("good.dtslopts", "size=0x2000\n").getPath()));
        assertLicenceRefused("dstream", args.toArray(new String[0]));

        // The last argument is the --dtsl-options path, so replacing it with a file whose size is
        // "large" makes the run fail with INVALID_CONFIGURATION_OPTION_VALUE for label Size and
        // value large.
        args.set(args.size() - 1, file("bad.dtslopts", "size=large\n").getPath());
        assertEquals(Integer.valueOf(Launcher.EXIT_CODE_ERROR), Integer.valueOf(launch(args.toArray(new String[0]))));
        String invalid = com.belbelio.debug.dtsl.impl.Messages.INVALID_CONFIGURATION_OPTION_VALUE.format("Size", "large").getLocalisedValue();
        assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains(invalid));
    }

    /** The dummy target takes the database's defaults too, and info target-db shows them. */
    @Test
    public void dummyTargetShowsTheDatabaseAndRefusesAnUnknownActivity() throws Exception {
        List<String> args = database("info target-db\n");
        args.addAll(List.of("--target", file("dummy.rvc", "").getPath()));
        // The connectionless property holds for both runs of this test and is cleared in finally,
        // so it cannot reach other tests.
        System.setProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION, "true");
        try {
            // The script is info target-db, whose output must include the CONFIG_DATABASE_PLATFORM
            // line for Acme - Board2.
            assertEquals(Integer.valueOf(Launcher.EXIT_CODE_SUCCESS), Integer.valueOf(launch(args.toArray(new String[0]))));
            String platform = com.belbelio.debug.interpreter.ds.Messages.CONFIG_DATABASE_PLATFORM.format("Acme - Board2").getLocalisedValue();
            assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains(platform));

            // Replaces the --target-db-operation value with a name no activity has, so the run
            // fails with NO_ACTIVITY_ERROR naming Debug.
            args.set(7, "Debug");
            assertEquals(Integer.valueOf(Launcher.EXIT_CODE_ERROR), Integer.valueOf(launch(args.toArray(new String[0]))));
            String unknown = com.belbelio.debug.config.Messages.NO_ACTIVITY_ERROR.format("Debug").getLocalisedValue();
            assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains(unknown));
        } finally {
            System.clearProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION);
        }
    }
}
