package com.belbelio.jython;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.python.core.PyException;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

public class JythonTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsScriptsThatImportTheirNeighbours() throws Exception
    {
        Files.write(new File(folder.getRoot(), "helper.py").toPath(), "def twice(x):\n    return 2 * x\n".getBytes("US-ASCII"));
        final File script = new File(folder.getRoot(), "config.py");
        Files.write(script.toPath(), "import os, helper\nresult = helper.twice(21)\nname = os.path.basename(__file__)\n".getBytes("US-ASCII"));

        final PySystemState shared = new PySystemState();
        final PythonInterpreter first = JythonInterpreterFactory.getInterpreter(shared);
        Jython.runScript(first, script);
        assertEquals(42, first.get("result").asInt());
        assertEquals("config.py", first.get("name").toString());

        // Another interpreter on the same state finds the module; one with its own state does not.
        final PythonInterpreter second = JythonInterpreterFactory.getInterpreter(shared);
        second.exec("import helper");
        try
        {
            JythonInterpreterFactory.getInterpreter().exec("import helper");
            fail("module found without the script's folder on the path");
        }
        catch (PyException expected)
        {
        }
    }
}
