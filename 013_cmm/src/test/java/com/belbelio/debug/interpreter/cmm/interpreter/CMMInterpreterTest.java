/*
 * Builds a dummy target with a CMM interpreter bound to an InterpreterRegistry, then runs scripts
 * and single lines through it and checks the errors or the printed text. connect gives each test a
 * fresh registry and connection, and terminate releases the registry afterwards. The run helper is
 * the usual way in: it fails the test if the line reports an error and returns what the line
 * printed.
 */
package com.belbelio.debug.interpreter.cmm.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreter;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.interpreters.InterpreterRegistry;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * CMM scripts and lines on the built-in dummy target, with the interpreter on a registry as the
 * command line program builds it.
 */
public class CMMInterpreterTest
{
    /**
     * Recreated for each test by connect.
     */
    private InterpreterRegistry registry;

    /**
     * Fetched from the registry by language, not kept from the constructor, so the tests reach the
     * interpreter the way any other caller of the registry would.
     */
    private IInterpreter<?> cmm;

    @Before
    public void connect() throws Exception
    {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        // The memory access is set after the root connects and before the device connection is
        // built from the same properties.
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        IConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        registry = new InterpreterRegistry();
        // The instance is discarded here; the test reaches it only through the registry, by
        // language or by script file.
        new CMMInterpreter(registry);
        registry.initialise(connection, properties);
        connection.connect(properties);
        // The dummy connection keeps its events until they are processed: the connect event
        // gives the registry its current execution context.
        connection.getEventManager().join();
        cmm = registry.getInterpreter(ScriptingLanguage.CMM);
    }

    @After
    public void terminate() throws Exception
    {
        registry.terminate();
    }

    /** The text that a line prints, which must run without error. */
    private String run(String line) throws Exception
    {
        // Every helper call passes null and true here, as every other executeLine call in this
        // class does.
        ICommandResult result = cmm.executeLine(line, null, true);
        // The line is the assertion message, so a failure names the line that reported errors.
        assertFalse(line, result.hasErrors());
        StringBuilder text = new StringBuilder();
        // Info messages are joined with no separator, so a line that prints several messages
        // yields one string.
        for (ICommandMessage message : result.getInfos())
        {
            text.append(message.getMessage().getEnglishValue());
        }
        return text.toString();
    }

    @Test
    public void scriptRunsUpToTheLineThatFailsToParse() throws Exception
    {
        // The script is a resource beside this class, and the registry chooses its interpreter
        // from the file.
        File script = new File(getClass().getResource("setup.cmm").toURI());
        registry.getInterpreter(script).executeScript(script, null, true);

        // The script holds a line that fails to parse; the checks after this show the lines before
        // it took effect while R2 was left at zero.
        assertFalse(registry.isErrorFree());
        assertTrue(run("Data.dump 0x1000 /Long /NoAscii").contains("0x12345678"));
        assertEquals("0x55", run("Print %hex r(R1)"));
        assertEquals("0x0", run("Print %hex r(R2)"));
    }

    @Test
    public void aWrongArgumentIsReportedAndTheSessionGoesOn() throws Exception
    {
        // A parameter count error quotes the whole line before its text.
        ICommandResult result = cmm.executeLine("Go 1", null, true);
        assertEquals("\"Go 1\": Invalid number of parameters.", result.getErrors().get(0).getMessage().getEnglishValue());
        // an option without its value fails in the command itself
        assertTrue(cmm.executeLine("Data.dump 0x1000 /WIDTH", null, true).hasErrors());
        // The same interpreter still runs a line after the two failures.
        assertEquals("0x0", run("Print %hex r(R2)"));
    }

    @Test
    public void registerFunctionsAreReadInAnyCase() throws Exception
    {
        run("Register.Set R1 0x1000");
        // Register(R1) is read in its full form here and as r(R1) elsewhere, and writing 0x1000
        // reads back as 0x1000.
        assertEquals("0x1000", run("Print %hex Register(R1)"));
        run("Data.Set R(R1) %Long 0x77");
        // Data.Set writes at the address in R1, 0x1000, so a Long dump shows 0x77 padded to eight
        // hex digits.
        assertTrue(run("Data.dump 0x1000 /Long /NoAscii").contains("0x00000077"));
    }

    @Test
    public void helpShowsTheHelpPageOfACommand() throws Exception
    {
        // The abbreviation b.s is expanded, so the page begins with the full command name.
        assertTrue(run("Help b.s").startsWith("Break.Set address"));
    }

    @Test
    public void jsonOutputEscapesACharacterBeyondLatin1() throws Exception
    {
        // The character code 0x141 is 321 in decimal: the key keeps the character as a JSON escape
        // and the value prints as that number.
        assertEquals("[{\"'\\u0141'\":321}]", run("Var.Print '\u0141' /JSON"));
    }
}
