/*
 * Turns a Python script into an IOSProvider. adapt runs the script once in an interpreter and
 * returns a dynamic proxy whose handler looks up a top-level Python name equal to the called
 * method's name. The handler calls that name with converted arguments and converts the result back
 * to the method's return type. Python errors become DebugSessionException, and one raised by the
 * script itself is rethrown as is.
 */
package com.belbelio.debug.os.extension;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.os.IOSProvider;
import com.belbelio.io.Files;
import com.belbelio.jython.JythonInterpreterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

public class JythonOsProvider {

    public static IOSProvider adapt(File script, String osExtensionId, File scriptDir) throws MalformedURLException, FileNotFoundException {

        // The thread's context loader is the parent, so types visible to the caller stay visible
        // to the proxy.
        ClassLoader parentLoader = Thread.currentThread().getContextClassLoader();

        ClassLoader classLoader;

        try {
            // Create an 'amended' classloader that allows us to load the API wrappers
            classLoader = URLClassLoader.newInstance(new URL[] { scriptDir.toURI().toURL() }, parentLoader);
        } catch (MalformedURLException e) {
            // If the folder cannot be turned into a URL, the context loader is used alone and the
            // proxy is still built.
            classLoader = parentLoader;
        }

        PythonInterpreter pi = JythonInterpreterFactory.getInterpreter();

        // Make modules in the script folder importable by the script
        pi.getSystemState().path.append(new PyString(scriptDir.getPath()));

        // A missing script makes FileReader throw FileNotFoundException to the caller. Once open,
        // the reader is closed in the finally whether compiling or running succeeds or throws.
        Reader reader = new FileReader(script);

        try {
            PyCode code = pi.compile(reader, script.getAbsolutePath());

            // Evaluating the compiled code defines the script's top-level functions in the
            // interpreter, where the handler later finds them by name.
            pi.eval(code);

            // One interpreter is bound to the proxy, so every provider method call shares the
            // script's global state.
            return (IOSProvider) Proxy.newProxyInstance(classLoader, new Class[] { IOSProvider.class }, new Adapter(pi, osExtensionId));
        } finally {
            Files.closeIgnoringExceptions(reader);
        }
    }

    private static final class Adapter implements InvocationHandler {

        private final PythonInterpreter pi;
        private final String id;

        public Adapter(PythonInterpreter pi, String id) {
            this.pi = pi;
            this.id = id;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws DebugSessionException {
            // Lookup is by name only: methods sharing a name map to the same Python function, and
            // the argument count is not checked here.
            PyObject function = pi.get(method.getName());

            if (function == null) {
                // A method that the script does not define fails with a message naming the
                // extension id and the method.
                throw new DebugSessionException(Messages.OSEXTENSION_DOESNT_IMPLEMENT.format(id, method.getName()).getLocalisedValue());
            }

            // Forward the call to the script
            try {
                PyObject result = function.__call__(convert(args));

                // Void methods discard the Python return value. Other methods convert it with
                // Py.tojava to the declared type, so a boolean method needs a value Jython can
                // convert to Boolean.
                if (method.getReturnType().getName().equals("void")) {
                    return null;
                } else {
                    return Py.tojava(result, method.getReturnType());
                }
            } catch (PyException pe) {

                // Convert the Python exception into the right Java exception
                throw convertPyException(pe, id);
            } catch (RuntimeException re) {
                // Any other runtime failure, including a failed conversion, is wrapped with the
                // extension id.
                throw new DebugSessionException(Messages.UNEXPECTED_ERROR_IN_OSEXTENSION.format(id).getLocalisedValue(), re);
            }
        }

        private PyObject[] convert(Object[] args) {
            // Reflection passes null for methods without parameters, and this turns it into an
            // empty Python argument list.
            if (args == null) {
                return new PyObject[0];
            }

            PyObject[] pyArgs = new PyObject[args.length];

            for (int i = 0; i < args.length; ++i) {
                pyArgs[i] = Py.java2py(args[i]);
            }

            return pyArgs;
        }
    }

    public static DebugSessionException convertPyException(PyException pe, String osProviderId) {

        PyObject val = pe.value;

        if (val != null) {
            // If the script raised a DebugSessionException, __tojava__ unwraps it and it is
            // returned unchanged. Anything else falls through to a generic error that wraps the
            // PyException.
            Object underlying = val.__tojava__(DebugSessionException.class);

            if (underlying instanceof DebugSessionException) {
                return (DebugSessionException) underlying;
            }
        }
        return new DebugSessionException(Messages.UNEXPECTED_ERROR_IN_OSEXTENSION.format(osProviderId).getLocalisedValue(), pe);
    }
}
