package com.belbelio.debug.interpreter.jython.interpreter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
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
    private InterpreterRegistry registry;

    @Before
    public void connect() throws Exception
    {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        IConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        registry = new InterpreterRegistry();
        new JythonInterpreter(registry);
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
        registry.getInterpreter(script).executeScript(script, null, true);
    }

    @Test
    public void scriptUsesTheDebuggerApi() throws Exception
    {
        runScript(new File(getClass().getResource("debugger_api.py").toURI()));
        assertTrue(registry.isErrorFree());
    }

    @Test
    public void pythonErrorsAreReportedNotThrown() throws Exception
    {
        File script = File.createTempFile("failing", ".py");
        script.deleteOnExit();
        Files.write(script.toPath(), "raise ValueError('stop')\n".getBytes(StandardCharsets.US_ASCII));
        runScript(script);
        assertFalse(registry.isErrorFree());
        assertFalse(registry.getInterpreter(script).executeLine("1 + 1", null, true).hasErrors());
        assertTrue(registry.getInterpreter(script).executeLine("undefined_name", null, true).hasErrors());
    }
}
