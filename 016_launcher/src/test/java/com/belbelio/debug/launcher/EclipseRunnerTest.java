package com.belbelio.debug.launcher;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.cli.DefaultExitHandler;
import com.belbelio.debug.cli.Launcher;

import java.util.Collections;
import java.util.Map;

import org.eclipse.equinox.app.IApplicationContext;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The Eclipse application runs the command line Launcher on the arguments the host hands it, and
 * returns the Launcher's exit code instead of ending the process.
 */
public class EclipseRunnerTest {

    @After
    public void restoreExitHandler() {
        Launcher.setExitHandler(new DefaultExitHandler());
    }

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
        assertEquals(Launcher.EXIT_CODE_SUCCESS, new EclipseRunner().start(context("--version")));
        assertEquals(Launcher.EXIT_CODE_ERROR, new EclipseRunner().start(context("--bogus")));
    }
}
