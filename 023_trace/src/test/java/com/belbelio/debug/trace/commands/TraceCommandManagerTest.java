/*
 * Runs the trace commands end to end through a DS interpreter. A DTSL root connection is built
 * from an RVC file and a Python configuration script written into a temporary folder, and a
 * DummyConnection backs the interpreter registry. TraceCommandManager registers its commands into
 * the DS interpreter, a three-line DS script runs them, and a listener collects every message and
 * error in order. The teardown in the finally block closes the registry and both connections even
 * when the script throws, and the assertion compares the whole collected output at once.
 */
package com.belbelio.debug.trace.commands;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.targetaccess.device.DTSLConnection;
import com.belbelio.debug.targetaccess.device.IRootConnection;
import com.belbelio.debug.targetaccess.device.TargetConnectionFactory;
import com.belbelio.debug.trace.interfaces.ITraceCommandCallbacks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trace commands registered in DS as the command line registers them on a real target's DTSL
 * connection, here one through the probe stand-in whose DTSL configuration script holds an ETB
 * and an ETM. The stand-in has no trace hardware, so starting the capture fails.
 */
public class TraceCommandManagerTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theCommandsShowTheDtslConfigurationsCaptureDevicesAndSources() throws Exception {
        // The device names in this RVC file are matched by the script's ETB capture and ETM
        // source, whose names are what "trace list" prints.
        File config = folder.newFile("board.rvc");
        Files.write(config.toPath(), "<RVConfigUtility><rddi type=\"rddi-debug-rvi\"/><device name=\"Cortex-M3\"/><device name=\"CSETB\"/><device name=\"CSETM\"/></RVConfigUtility>"
                .getBytes(StandardCharsets.UTF_8));
        // The Board class adds one capture interface and one trace source and routes every source
        // to the ETB, so the listing holds exactly one of each.
        File dtslScript = folder.newFile("board.py");
        Files.write(dtslScript.toPath(), String.join("\n",
                "from com.belbelio.debug.dtsl.configurations import DTSLv1",
                "from com.belbelio.debug.dtsl.components import ETBTraceCapture, ETMv3_3TraceSource",
                "class Board(DTSLv1):",
                "    def __init__(self, root):",
                "        DTSLv1.__init__(self, root)",
                "        self.etb = ETBTraceCapture(self, 2, 'ETB')",
                "        self.addTraceCaptureInterface(self.etb)",
                "        self.addTraceSource(ETMv3_3TraceSource(self, 3, 1, 'ETM'))",
                "    def getTraceCaptureForSource(self, source):",
                "        return self.etb",
                "").getBytes(StandardCharsets.UTF_8));
        // These properties tie the root connection to the RVC file, the script and the class name
        // "Board" inside that script.
        ConnectionProperties rootProperties = new ConnectionProperties();
        rootProperties.setProperty(ConnectionProperties.CONFIGURATION, config.getPath());
        rootProperties.setProperty(DTSLConnection.DTSL_CONFIGURATION_SCRIPT, dtslScript.getPath());
        rootProperties.setProperty(DTSLConnection.DTSL_CONFIGURATION, "Board");
        final IRootConnection dtsl = (IRootConnection) TargetConnectionFactory.createTargetConnection();
        dtsl.connect(rootProperties);

        ConnectionProperties properties = new ConnectionProperties();
        // The root is connected before discoverDevices is called, and MEM_ACCESS is set on the
        // properties before the DummyConnection is built from them.
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        DummyConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        InterpreterRegistry registry = new InterpreterRegistry();
        final DSInterpreter ds = new DSInterpreter(registry);
        // Keeps the script running after "trace start" fails, so "trace stop NOPE" still executes
        // and adds the second error line.
        ds.setContinueOnError(true);
        final List<String> output = new ArrayList<String>();
        ds.addListener(new IInterpreterListener() {
            public void commandExecuted(ICommandResult result, ILogContext context) {
                for (ICommandMessage message : result.getMessages()) {
                    // A message that carries an exception becomes "error: " plus its localized
                    // text, so command failures and interpreter errors share the same prefix in
                    // the output.
                    output.add(message.getException() != null ? "error: " + message.getException().getLocalizedMessage()
                            : message.getMessage().getLocalisedValue());
                }
            }

            public void handleError(DebugException e, ILogContext context) {
                output.add("error: " + e.getLocalizedMessage());
            }

            public boolean isErrorFree() {
                return true;
            }
        });
        try {
            registry.initialise(connection, properties);
            connection.connect(properties);
            registry.getInterpreter(ScriptingLanguage.DS);
            // The callbacks read the execution context and working directory from the DS state at
            // the moment they are called, not when the manager is built.
            new TraceCommandManager(dtsl.getDTSLConnection(), null, null, new ITraceCommandCallbacks() {
                public IExecutionContext getExecutionContext() { return ds.getState().getCurrentExecutionContext(); }
                public File getCurrentWorkingDirectoy() { return ds.getState().getCurrentWorkingDirectory(); }
            }).addCommandsToInterpreter(ds);
            File script = folder.newFile("session.ds");
            // "trace list" yields the four listing lines, "trace start" fails on the ETB, and
            // "trace stop NOPE" fails because no capture device has that name.
            Files.write(script.toPath(), "trace list\ntrace start\ntrace stop NOPE\n".getBytes(StandardCharsets.UTF_8));
            ds.executeScript(script, null, true);
        } finally {
            registry.terminate();
            connection.disconnect();
            dtsl.disconnect();
        }

        // Comparing the lists as strings means a failure shows the whole output in one message.
        assertEquals(Arrays.asList(
                "Trace capture devices:", "  ETB", "Trace sources:", "  ETM",
                "error: Error in the command start: Error attempting to start Trace capture device ETB",
                "error: Error in the command stop: No trace capture device found: NOPE").toString(), output.toString());
    }
}
