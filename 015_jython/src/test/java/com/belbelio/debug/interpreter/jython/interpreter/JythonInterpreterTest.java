/*
 * Runs the Jython interpreter through an InterpreterRegistry wired to the dummy target, with a new
 * connection and registry built before each test and the registry terminated after it. Scripts
 * come from a classpath resource or from temporary .py files that script() writes, and runScript
 * asks the registry for the interpreter that handles that file. The assertions read the registry's
 * shared state (isErrorFree, hasToQuit), the results of single lines, and the error line a
 * listener captures, so Python failures are checked as reported errors rather than as Java
 * exceptions.
 */
package com.belbelio.debug.interpreter.jython.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreter;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.interpreters.listeners.CLIInterpreterListener;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.interpreters.InterpreterRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Python scripts and lines on the built-in dummy target, with the interpreter on a registry as the
 * command line program builds it.
 */
public class JythonInterpreterTest
{
    /**
     * Rebuilt for each test; the tests ask it for interpreters and query it for isErrorFree and
     * hasToQuit.
     */
    private InterpreterRegistry registry;

    @Before
    public void connect() throws Exception
    {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        // The memory access is set on the properties after the root connects and before the
        // DummyConnection is built from those properties.
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        IConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        registry = new InterpreterRegistry();
        // No reference is kept, so the interpreter is reached afterwards only through registry
        // lookups by file or by language.
        new JythonInterpreter(registry);
        // The registry is initialised with the connection before the connection itself connects.
        registry.initialise(connection, properties);
        connection.connect(properties);
    }

    @After
    public void terminate() throws Exception
    {
        registry.terminate();
    }

    private void runScript(File script) throws Exception
    {
        // Nothing is asserted here: the callers judge the outcome afterwards through the registry
        // or a listener.
        registry.getInterpreter(script).executeScript(script, null, true);
    }

    private File script(String text) throws Exception
    {
        // The file is deleted when the JVM exits, not when the test ends.
        File script = File.createTempFile("script", ".py");
        script.deleteOnExit();
        // Written as US-ASCII, so the script text must stay within ASCII.
        Files.write(script.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return script;
    }

    @Test
    public void scriptUsesTheDebuggerApi() throws Exception
    {
        // getResource returns null if debugger_api.py is not beside this class on the classpath,
        // and the call then fails with a NullPointerException.
        runScript(new File(getClass().getResource("debugger_api.py").toURI()));
        assertTrue(registry.isErrorFree());
    }

    @Test
    public void pythonErrorsAreReportedNotThrown() throws Exception
    {
        File script = script("x = 1\n\nraise ValueError('stop')\n");
        // A one-element array lets the anonymous listener store a value that the test method can
        // read, since captured locals must be effectively final.
        final int[] errorLine = new int[1];
        registry.getInterpreter(script).addListener(new CLIInterpreterListener()
        {
            @Override
            public void handleError(DebugException debugException, ILogContext context)
            {
                // A null context keeps the previous value, so errorLine stays 0 when no located
                // error is reported.
                errorLine[0] = context == null ? errorLine[0] : context.getTopLocation().getLineNumber();
            }
        });
        runScript(script);
        assertFalse(registry.isErrorFree());
        assertEquals(3, errorLine[0]);
        // a syntax error has no frame of the script: its line is taken from the error itself
        errorLine[0] = 0;
        runScript(script("x = 1\nx = 2\nif True\n    x = 3\n"));
        assertEquals(3, errorLine[0]);
        // executeLine reports failure of that one line through hasErrors: a bare expression
        // succeeds and an undefined name fails.
        assertFalse(registry.getInterpreter(script).executeLine("1 + 1", null, true).hasErrors());
        assertTrue(registry.getInterpreter(script).executeLine("undefined_name", null, true).hasErrors());
    }

    @Test
    public void exitEndsAScriptAndOnlyAStatusIsAnError() throws Exception
    {
        // sys.exit() without a status ends the script before the raise runs and leaves the
        // registry error free.
        runScript(script("import sys\nsys.exit()\nraise ValueError('after the exit')\n"));
        assertTrue(registry.isErrorFree());
        // A status, here 2, makes the run count as failed.
        runScript(script("import sys\nsys.exit(2)\n"));
        assertFalse(registry.isErrorFree());
    }

    @Test
    public void aCompoundStatementRunsAtItsBlankLineAndExitQuits() throws Exception
    {
        // Looked up by language, and the same interpreter keeps total between executeLine calls.
        IInterpreter<?> jython = registry.getInterpreter(ScriptingLanguage.JYTHON);
        // The for header and its indented body are held until the empty line ends the block, which
        // then runs so total becomes 0 + 1 + 2 = 3.
        for (String line : new String[] { "total = 0", "for i in range(3):", "    total += i", "" })
        {
            assertFalse(line, jython.executeLine(line, null, true).hasErrors());
        }
        assertFalse(jython.executeLine("assert total == 3", null, true).hasErrors());
        // At the line prompt, exit() is recorded on the registry as a request to quit.
        jython.executeLine("exit()", null, true);
        assertTrue(registry.hasToQuit());
    }
}
