/*
 * Loads OS providers through ExtensionOSProviderFactory.loadOSProvider from a stub IOSExtension
 * whose location is the temporary folder and whose provider string is either a script file name or
 * a class name. The Python test writes provider.py into that folder and calls through the provider
 * it gets back. The refusal tests compare the DebugException's localised message with the expected
 * Messages text.
 */
package com.belbelio.debug.os.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.os.IOSProvider;
import com.belbelio.debug.extension.os.context.IOSContext;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OS providers are loaded by class name or from a Python script, which finds the API's types in
 * the osapi module copied beside it.
 */
public class ExtensionOSProviderFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The location is the folder's URL, so a provider given as a bare file name is looked up
     * there; every other field is fixed, and the id test-os appears in the expected error text
     * below.
     */
    private IOSExtension extension(final String provider) throws Exception {
        final URL location = folder.getRoot().toURI().toURL();
        return new IOSExtension() {
            public String getId() { return "test-os"; }
            public String getName() { return "Test OS"; }
            public String getDescription() { return null; }
            public URL getLocation() { return location; }
            public String getProvider() { return provider; }
            public InputStream getLogo() { return null; }
            public boolean isApplicable(String soc, String platform, String core) { return true; }
            public String getVersion() { return "1"; }
            public OSExtensionCompatibility getCompatibility() { return OSExtensionCompatibility.COMPATIBLE; }
        };
    }

    @Test
    public void aPythonProviderUsesTheApiWrappers() throws Exception {
        // The script subclasses IOSContextProvider and defines getDataModel and
        // getOSContextProvider at module level, but no isOSInitialised.
        Files.write(new File(folder.getRoot(), "provider.py").toPath(), String.join("\n",
                "from osapi import *",
                "class Contexts(IOSContextProvider):",
                "    def getCurrentOSContext(self, session):",
                "        return OSContext(7, 'idle', 'ready')",
                "def getDataModel():",
                "    return DataModel('test', 'Test', None, None, [])",
                "def getOSContextProvider():",
                "    return Contexts()",
                "").getBytes(StandardCharsets.UTF_8));

        IOSProvider provider = ExtensionOSProviderFactory.loadOSProvider(extension("provider.py"));

        assertEquals("Test", provider.getDataModel().getTitle());
        // A null session is enough because the Python method never uses it.
        IOSContext context = provider.getOSContextProvider().getCurrentOSContext(null);
        // The values come from OSContext(7, 'idle', 'ready'): the id is the first argument and the
        // state the third.
        assertEquals(7, context.getId());
        assertEquals("ready", context.getState());
        try {
            // The script has no isOSInitialised, so the call raises DebugSessionException naming
            // the extension id and the method.
            provider.isOSInitialised(null);
            fail();
        } catch (DebugSessionException e) {
            assertEquals(Messages.OSEXTENSION_DOESNT_IMPLEMENT.format("test-os", "isOSInitialised").getLocalisedValue(), e.getMessage());
        }
    }

    @Test
    public void providersThatCannotBeLoadedAreRefused() throws Exception {
        // A .py name that is not in the folder is reported as a missing file rather than tried as
        // a class.
        assertRefused(Messages.FILE_DOES_NOT_EXIST.format("missing.py"), "missing.py");
        // java.lang.String loads but does not implement IOSProvider, so the loading error wraps
        // the interface message carrying both class names.
        assertRefused(Messages.ERROR_LOADING_OS_PROVIDER.format(
                Messages.DOES_NOT_IMPLEMENT_INTERFACE.getLocalisedValue("java.lang.String", IOSProvider.class.getName())),
                "java.lang.String");
        // An unknown class name is wrapped with CLASS_NOT_FOUND inside the loading error.
        assertRefused(Messages.ERROR_LOADING_OS_PROVIDER.format(Messages.CLASS_NOT_FOUND.getLocalisedValue("no.Such")), "no.Such");
    }

    private void assertRefused(Object expected, String provider) throws Exception {
        try {
            ExtensionOSProviderFactory.loadOSProvider(extension(provider));
            fail(provider);
        } catch (DebugException e) {
            // The expected value may be a formatted message rather than a String, so both sides
            // are compared as text.
            assertEquals(expected.toString(), e.getLocalizedMessage());
        }
    }
}
