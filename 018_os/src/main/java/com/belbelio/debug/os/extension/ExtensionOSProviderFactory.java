package com.belbelio.debug.os.extension;

import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.extension.os.IOSProvider;
import com.belbelio.io.Files;
import com.belbelio.io.JVMTempFolder;
import com.belbelio.util.URLFactory;
import com.belbelio.util.URLResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Builds an IOSProvider either from a Python script or from a Java class named by the extension.
 */
public class ExtensionOSProviderFactory {

    // The name of a file implementing Python wrappers for the OSAPI (loaded and copied dynamically when needed)
    private static final String API_WRAPPER = "osapi.py";

    /**
     * <p>
     * Load an OSProvider
     * </p>
     *
     * @param extension The extension metadata
     *
     * @throws DebugException if there is a problem loading the OS provider
     */
    public static IOSProvider loadOSProvider(IOSExtension extension) throws DebugException {

        String providerName = extension.getProvider();

        // The suffix test ignores case, so ".PY" also selects Jython; anything else is treated as
        // a class name.
        if (providerName.toLowerCase().endsWith(".py")) {

            try {
                return loadJython(extension);
            } catch (FileNotFoundException fe) {
                // A missing file, a bad URI and a malformed URL are all reported as a missing
                // file. These catches must stay above the IOException catch, since
                // FileNotFoundException and MalformedURLException are subclasses of it.
                throw new DebugException(Messages.FILE_DOES_NOT_EXIST.format(providerName), fe);
            } catch (URISyntaxException e) {
                throw new DebugException(Messages.FILE_DOES_NOT_EXIST.format(providerName), e);
            } catch (MalformedURLException e) {
                throw new DebugException(Messages.FILE_DOES_NOT_EXIST.format(providerName), e);
            } catch (IOException ioe) {
                throw new DebugException(Messages.ERROR_LOADING_OS_PROVIDER.format(ioe.getLocalizedMessage()), ioe);
            }

        } else {
            return loadJava(extension.getLocation(), providerName);
        }
    }

    private static IOSProvider loadJython(IOSExtension extension) throws IOException, URISyntaxException, MalformedURLException {

        URL loc = URLFactory.composeURL(extension.getLocation(), "");

        File tmpFolder = URLResolver.resolve(loc, JVMTempFolder.getJVMTempFolder());

        // The provider name may hold a relative path, so the script's folder can be a subfolder of
        // the resolved location.
        File script = new File(tmpFolder, extension.getProvider());

        File scriptDir = script.getParentFile();

        // Copy the OSAPI wrappers script to the same folder (so it can be resolved by the calling script)
        Files.copy(IOSProvider.class.getResourceAsStream(API_WRAPPER), new File(scriptDir, API_WRAPPER));

        return JythonOsProvider.adapt(script, extension.getId(), scriptDir);

    }

    protected static IOSProvider loadJava(URL location, String name) throws DebugException {
        // A new loader is made per call. Its parent is this class's loader, so IOSProvider
        // resolves to the same type and the isAssignableFrom check below can pass.
        ClassLoader classLoader = URLClassLoader.newInstance(new URL[] { location }, ExtensionOSProviderFactory.class.getClassLoader());

        Class<?> providerClass = loadClass(classLoader, name);

        // The interface is checked before any instance is created.
        if (!IOSProvider.class.isAssignableFrom(providerClass)) {
            String message = Messages.DOES_NOT_IMPLEMENT_INTERFACE.getLocalisedValue(name, IOSProvider.class.getName());
            throw new DebugException(Messages.ERROR_LOADING_OS_PROVIDER.format(message));
        }

        return (IOSProvider) createInstance(providerClass);
    }

    /**
     * <p>
     * Load a class from a given classloader space
     * </p>
     *
     * @param loader The classloader space to search
     * @param name The name of the class
     * @return A reference to the class
     * @throws DebugException if the class cannot be found
     */
    private static Class<?> loadClass(ClassLoader loader, String name) throws DebugException {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException ex) {
            String message = Messages.CLASS_NOT_FOUND.getLocalisedValue(name);
            throw new DebugException(Messages.ERROR_LOADING_OS_PROVIDER.format(message), ex);
        }
    }

    /**
     * <p>
     * Attempt to create an instance of a named class
     * </p>
     *
     * @param claas The class to create an instance for
     * @return An instance of that class
     * @throws DebugException if the instance cannot be created
     */
    private static Object createInstance(Class<?> claas) throws DebugException {
        try {
            // Needs an accessible no-argument constructor; exceptions thrown by that constructor
            // are not caught here.
            return claas.newInstance();
        } catch (InstantiationException ex) {
            String message = Messages.CANNOT_CREATE_INSTANCE.getLocalisedValue(claas.getName());
            throw new DebugException(Messages.ERROR_LOADING_OS_PROVIDER.format(message), ex);
        } catch (IllegalAccessException ex) {
            String message = Messages.CANNOT_ACCESS_CONSTRUCTOR.getLocalisedValue(claas.getName());
            throw new DebugException(Messages.ERROR_LOADING_OS_PROVIDER.format(message), ex);
        }
    }
}
