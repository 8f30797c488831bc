/*
 * Runs EclipseRunner.start on a hand-built IApplicationContext and checks that its return value
 * matches the Launcher's exit codes. The Launcher's exit handler is put back after each test.
 * System.out is redirected and the connectionless property set only inside a try block, whose
 * finally restores both and resets logging. The target and script files are written into a
 * TemporaryFolder, so each run gets fresh paths.
 */
package com.belbelio.debug.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.cli.DefaultExitHandler;
import com.belbelio.debug.cli.Launcher;
import com.belbelio.debug.cli.ThinController;
import com.belbelio.debug.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.eclipse.equinox.app.IApplicationContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/**
 * The Eclipse application runs the command line Launcher on the arguments the host hands it, here
 * DS scripts on the dummy target, and returns the Launcher's exit code instead of ending the process.
 */
public class EclipseRunnerTest {

    /**
     * JUnit deletes this folder after each test, along with the target and script files in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreExitHandler() {
        // Restores the default handler so that later tests in the same JVM see it, whatever the
        // runner installed.
        Launcher.setExitHandler(new DefaultExitHandler());
    }

    /**
     * Only getArguments carries data, a String array under the key application.args; every
     * branding method returns null and the callbacks do nothing.
     */
    private static IApplicationContext context(final String... args) {
        return new IApplicationContext() {
            @Override
            public Map getArguments() {
                return Collections.singletonMap("application.args", args);
            }

            @Override
            public void applicationRunning() {
            }

            @Override
            public String getBrandingApplication() {
                return null;
            }

            @Override
            public String getBrandingName() {
                return null;
            }

            @Override
            public String getBrandingDescription() {
                return null;
            }

            @Override
            public String getBrandingId() {
                return null;
            }

            @Override
            public String getBrandingProperty(String key) {
                return null;
            }

            @Override
            public Bundle getBrandingBundle() {
                return null;
            }

            @Override
            public void setResult(Object result, org.eclipse.equinox.app.IApplication application) {
            }
        };
    }

    @Test
    public void theHostsArgumentsRunTheLauncherAndItsExitCodeIsTheResult() throws Exception {
        // The target file is left empty.
        File target = folder.newFile("dummy.rvc");
        File script = folder.newFile("session.ds");
        Files.write(script.toPath(), "print 1+2\n".getBytes(StandardCharsets.UTF_8));
        File failing = folder.newFile("failing.ds");
        Files.write(failing.toPath(), "no-such-command\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        // Set before the runs and cleared in the finally block so the property does not reach
        // other tests.
        System.setProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION, "true");
        // Captured in UTF-8 with autoflush so the printed result can still be read after
        // System.out is restored.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // A valid script gives the success code; an unknown command in the script makes the
            // whole run return the error code.
            assertEquals(Launcher.EXIT_CODE_SUCCESS, new EclipseRunner().start(context("--target", target.getPath(), "--script", script.getPath())));
            assertEquals(Launcher.EXIT_CODE_ERROR, new EclipseRunner().start(context("--target", target.getPath(), "--script", failing.getPath())));
        } finally {
            System.setOut(systemOut);
            System.clearProperty(ThinController.PROPERTY_USE_CONNECTIONLESS_CONNECTION);
            // Resets the logging configured by the runs so that it does not carry over.
            LogFactory.resetLogging();
        }
        // print 1+2 must appear as $1 = 3; the captured text serves as the failure message.
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("$1 = 3"));
        // An unknown option is returned as the error code rather than thrown.
        assertEquals(Launcher.EXIT_CODE_ERROR, new EclipseRunner().start(context("--bogus")));
    }
}
