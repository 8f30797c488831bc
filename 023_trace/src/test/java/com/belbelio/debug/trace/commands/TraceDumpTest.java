/*
 * Checks "trace dump" through a DS interpreter on a DTSL connection whose capture device is a
 * FileTraceCapture reading a 200000-byte file. The dump helper writes that file, an RVC file and a
 * DTSL configuration script into a temporary folder, connects, registers the trace commands and
 * runs a script that changes to the folder and issues the given command. The collected output and
 * the capture device are kept in fields so each test can inspect them after teardown. One test
 * checks the sizes of the split files, the other that a failed dump leaves the capture with no
 * active source readers.
 */
package com.belbelio.debug.trace.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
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
 * "trace dump" in DS on a real target's DTSL connection whose capture device reads back a file of
 * 200000 bytes.
 */
public class TraceDumpTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the listener during dump; JUnit makes a new instance for each test, so it starts
     * empty every time.
     */
    private final List<String> output = new ArrayList<String>();
    /**
     * Set inside dump from the manager, so it can still be queried after the connections are
     * closed.
     */
    private ITraceCapture capture;

    private void dump(String command) throws Exception {
        // Each byte is the low 8 bits of its position, so the content repeats every 256 bytes;
        // only sizes are checked.
        byte[] trace = new byte[200000];
        for (int i = 0; i < trace.length; i++) {
            trace[i] = (byte) i;
        }
        // newFile throws if the file already exists, so dump can run only once per test.
        File traceFile = folder.newFile("trace.bin");
        Files.write(traceFile.toPath(), trace);
        File config = folder.newFile("board.rvc");
        Files.write(config.toPath(), "<RVConfigUtility><rddi type=\"rddi-debug-rvi\"/><device name=\"Cortex-M3\"/><device name=\"CSETM\"/></RVConfigUtility>"
                .getBytes(StandardCharsets.UTF_8));
        File dtslScript = folder.newFile("board.py");
        // The FILE capture reads the trace file in RAW form; the r'' prefix keeps backslashes in a
        // Windows path from being read as Python escapes.
        Files.write(dtslScript.toPath(), String.join("\n",
                "from com.belbelio.debug.dtsl.configurations import DTSLv1",
                "from com.belbelio.debug.dtsl.components import FileTraceCapture, ETMv3_3TraceSource",
                "class Board(DTSLv1):",
                "    def __init__(self, root):",
                "        DTSLv1.__init__(self, root)",
                "        self.file = FileTraceCapture(self, 'FILE', r'" + traceFile.getPath() + "', 'RAW')",
                "        self.addTraceCaptureInterface(self.file)",
                "        self.addTraceSource(ETMv3_3TraceSource(self, 2, 1, 'ETM'))",
                "    def getTraceCaptureForSource(self, source):",
                "        return self.file",
                "").getBytes(StandardCharsets.UTF_8));
        ConnectionProperties rootProperties = new ConnectionProperties();
        rootProperties.setProperty(ConnectionProperties.CONFIGURATION, config.getPath());
        rootProperties.setProperty(DTSLConnection.DTSL_CONFIGURATION_SCRIPT, dtslScript.getPath());
        rootProperties.setProperty(DTSLConnection.DTSL_CONFIGURATION, "Board");
        final IRootConnection dtsl = (IRootConnection) TargetConnectionFactory.createTargetConnection();
        dtsl.connect(rootProperties);

        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        DummyConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        InterpreterRegistry registry = new InterpreterRegistry();
        final DSInterpreter ds = new DSInterpreter(registry);
        // Lets a failing dump be reported through the listener as an error line instead of
        // stopping the script.
        ds.setContinueOnError(true);
        ds.addListener(new IInterpreterListener() {
            public void commandExecuted(ICommandResult result, ILogContext context) {
                for (ICommandMessage message : result.getMessages()) {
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
            TraceCommandManager manager = new TraceCommandManager(dtsl.getDTSLConnection(), null, null, new ITraceCommandCallbacks() {
                public IExecutionContext getExecutionContext() { return ds.getState().getCurrentExecutionContext(); }
                public File getCurrentWorkingDirectoy() { return ds.getState().getCurrentWorkingDirectory(); }
            });
            manager.addCommandsToInterpreter(ds);
            // Taken from the same manager whose commands were registered, so it is the device the
            // dump reads.
            capture = manager.getCaptureDevice("FILE");
            File script = folder.newFile("session.ds");
            // The cd runs first so the relative "out" in the command resolves inside the temporary
            // folder; the quotes allow spaces in the path.
            Files.write(script.toPath(), ("cd \"" + folder.getRoot().getPath() + "\"\n" + command + "\n").getBytes(StandardCharsets.UTF_8));
            ds.executeScript(script, null, true);
        } finally {
            // Teardown runs even when the script throws, so every test closes the registry and
            // both connections.
            registry.terminate();
            connection.disconnect();
            dtsl.disconnect();
        }
    }

    @Test
    public void aReadLargerThanTwoFilesIsSplitAtTheLimit() throws Exception {
        File dir = new File(folder.getRoot(), "out");
        // With a 65536-byte limit, 200000 bytes split into 3 full files (196608 bytes) and a last
        // one of 200000 - 196608 = 3392 bytes.
        dump("trace dump out FILE -RAW -NO_METADATA -SPLIT_FILE_SIZE=65536");

        // Passing the whole output as the assertion message shows every line when the last one
        // lacks "complete".
        assertTrue(output.toString(), output.get(output.size() - 1).contains("complete"));
        String[] names = dir.list();
        // Sorted because File.list returns names in no fixed order, and the sizes must line up
        // with the expected order.
        Arrays.sort(names);
        long[] sizes = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            sizes[i] = new File(dir, names[i]).length();
        }
        assertArrayEquals(Arrays.toString(names), new long[] { 65536, 65536, 65536, 3392 }, sizes);
    }

    @Test
    public void aFailedDumpReturnsTheReaderToTheCaptureDevice() throws Exception {
        // Created before the dump so the existing FILE_1.bin can be placed in the output
        // directory.
        File dir = folder.newFolder("out");
        // the second file of the split is there already, so the dump stops when it splits
        new File(dir, "FILE_1.bin").createNewFile();
        dump("trace dump out FILE -RAW -NO_METADATA -SPLIT_FILE_SIZE=65536");

        // The failure surfaces as the last output line, with the error prefix added by the
        // listener.
        assertTrue(output.toString(), output.get(output.size() - 1).startsWith("error: "));
        // No active source readers means the failed dump did not keep hold of the capture device's
        // reader.
        assertNull(capture.getActiveSourceReaders());
    }
}
