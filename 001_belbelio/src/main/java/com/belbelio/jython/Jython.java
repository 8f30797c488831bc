package com.belbelio.jython;

import org.python.core.PyString;
import org.python.util.PythonInterpreter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs Python scripts in Jython interpreters.
 */
public final class Jython
{
    private Jython()
    {
    }

    /**
     * Runs the script in the interpreter, as Python runs a main script: __file__ names it, and its
     * folder heads the module search path, so modules beside it can be imported.
     *
     * @throws IOException if the script can't be read
     */
    public static void runScript(PythonInterpreter interpreter, File script) throws IOException
    {
        try (InputStream in = new FileInputStream(script))
        {
            final PyString folder = new PyString(script.getAbsoluteFile().getParent());
            if (!interpreter.getSystemState().path.__contains__(folder))
            {
                interpreter.getSystemState().path.insert(0, folder);
            }
            interpreter.set("__file__", new PyString(script.getPath()));
            interpreter.execfile(in, script.getPath());
        }
    }
}
