/*
 * Runs the ITM trace report end to end over one ITM stream: synchronisation, two one-byte writes
 * to port 1, a local timestamp and an exception entry. The first test builds ITMTraceReportCommand
 * directly over an in-memory capture. Its ITMDecoderFactory reads a configuration database proxy
 * that answers with the temporary folder, so the Python Text decoder from writeDecoderScript turns
 * port 1 bytes into text. The second test runs the TraceReport command on a DTSL connection that
 * reads the same bytes from a file, and it compares the report with and without configuration
 * database properties. Both tests call writeDecoderScript first, so the script exists before any
 * decoder is looked up.
 */
package com.belbelio.debug.trace.events.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.configdatabase.interfaces.IConfigDatabase;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalCommandResult;
import com.belbelio.debug.targetaccess.device.DTSLConnection;
import com.belbelio.debug.targetaccess.device.IRootConnection;
import com.belbelio.debug.targetaccess.device.TargetConnectionFactory;
import com.belbelio.debug.trace.commands.TraceCommandManager;
import com.belbelio.debug.trace.commands.TraceReport;
import com.belbelio.debug.trace.decode.ByteCapture;
import com.belbelio.debug.trace.events.IErrorSink;
import com.belbelio.debug.trace.events.ITMDecoderFactory;
import com.belbelio.debug.trace.events.IEventRow;
import com.belbelio.debug.trace.interfaces.ITraceCommandCallbacks;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ITM trace report: captured ITM bytes decoded into event rows, with stimulus port data handed to
 * a decoder script from the configuration database.
 */
public class ITMTraceReportCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a Python class named Text under Scripts/itm_event_decode in the temporary folder. Its
     * notifyByte passes each byte to the sink as a one-character string, and its other callbacks
     * do nothing, so only byte-sized stimulus writes produce text.
     */
    private void writeDecoderScript() throws Exception {
        File scripts = new File(folder.getRoot(), "Scripts/itm_event_decode");
        scripts.mkdirs();
        Files.write(new File(scripts, "text.py").toPath(), String.join("\n",
                "from com.belbelio.debug.trace.events.itm import ITMCustomDecoder",
                "class Text(ITMCustomDecoder):",
                "    def __init__(self, sink):",
                "        self.sink = sink",
                "    def notifyStart(self): pass",
                "    def notifyEnd(self): pass",
                "    def notifyByte(self, data): self.sink.accept(chr(data))",
                "    def notifyShort(self, data): pass",
                "    def notifyInt(self, data): pass",
                "").getBytes(StandardCharsets.US_ASCII));
    }

    /** The stream of the test below, as a file: synchronisation, port 1 "H", timestamp, port 1 "i", exception 11 entered. */
    private static final byte[] ITM = { 0, 0, 0, 0, 0, (byte) 0x80, 0x09, 'H', 0x10, 0x09, 'i', 0x0E, 0x0B, 0x10 };

    @Test(timeout = 60000)
    public void stimulusAndExceptionPacketsBecomeRows() throws Exception {
        writeDecoderScript();
        // The proxy answers every IConfigDatabase method, whatever its name, with a one-element
        // list holding the temporary folder that contains Scripts.
        IConfigDatabase cdb = (IConfigDatabase) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConfigDatabase.class },
                (proxy, method, args) -> Collections.singletonList(folder.getRoot()));
        List<Throwable> errors = new ArrayList<>();
        // The same sink goes to the factory and to the command, so errors from loading the script
        // and from decoding both land in errors.
        IErrorSink errorSink = (msg, e) -> errors.add(e);

        ByteCapture itm = new ByteCapture(
            0, 0, 0, 0, 0, 0x80,   // synchronisation
            0x09, 'H',             // port 1, one byte
            0x10,                  // local timestamp 1
            0x09, 'i',
            0x0E, 0x0B, 0x10);     // exception trace: exception 11 entered
        List<IEventRow> rows = new ArrayList<>();
        // Port 1 is mapped to the script's Text class, and rows go straight into the list instead
        // of a report file.
        new ITMTraceReportCommand(new ITMDecoderFactory(cdb, errorSink), rows::add, new NullProgressMonitor(), 0, itm,
                Collections.singletonMap(1, "Text"), errorSink, true).execute();

        // The error list is the failure message, so a failed script load shows its cause.
        assertTrue(errors.toString(), errors.isEmpty());
        List<String> text = new ArrayList<>();
        for (IEventRow row : rows) {
            // Each row is reduced to channel:data@timestamp, and the exception row has an empty
            // channel.
            text.add(row.getChannel() + ":" + row.getData() + "@" + row.getLocalTimestamp());
        }
        // The local timestamp times the packet before it.
        assertEquals(Arrays.asList("1:H@1", "1:i@0", ":Entered exception 11 (SVCall)@0"), text);
    }

    /**
     * The trace report command on a DTSL connection whose configuration script reads the ITM
     * bytes from a file: without a configuration database the report takes its decoders from the
     * parameters alone; with one, the root connection hands the database on and its decoder
     * scripts decode the ports. The report file is complete when the command returns.
     */
    @Test(timeout = 120000)
    public void traceReportTakesItsDecodersFromTheConnectionsDatabase() throws Exception {
        writeDecoderScript();
        // The platform key set in report matches these two folder names joined by " - ".
        File board = folder.newFolder("Boards", "Acme", "Board2");
        // The project type, execution environment and activity names here match the database keys
        // that report sets when database is true.
        Files.write(new File(board, "project_types.xml").toPath(), ("<platform_data xmlns=\"http://www.belbelio.com/project_type\" type=\"HARDWARE\">"
                + "<project_type type=\"BARE_METAL\"><name language=\"en\">Bare Metal Debug</name>"
                + "<execution_environment id=\"BARE_METAL\"><name language=\"en\">Bare Metal Debug</name>"
                + "<activity type=\"ICE_DEBUG\"><name language=\"en\">Debug Cortex-M3</name></activity>"
                + "</execution_environment></project_type></platform_data>").getBytes(StandardCharsets.UTF_8));
        File probe = new File(board, "board.rvc");
        Files.write(probe.toPath(), "<RVConfigUtility><rddi type=\"rddi-debug-rvi\"/><device name=\"Cortex-M3\"/><device name=\"CSITM\"/></RVConfigUtility>"
                .getBytes(StandardCharsets.UTF_8));
        File itm = new File(folder.getRoot(), "itm.bin");
        // The file holds the same stream as the first test's capture, for the DTSL script to read
        // raw.
        Files.write(itm.toPath(), ITM);
        File dtslScript = new File(board, "dtsl_config_script.py");
        // The ITMFILE configuration returns the file capture for every trace source. The path sits
        // in a Python raw string, so any backslashes in it reach the capture unchanged.
        Files.write(dtslScript.toPath(), String.join("\n",
                "from com.belbelio.debug.dtsl.configurations import DTSLv1",
                "from com.belbelio.debug.dtsl.components import FileTraceCapture, ITMTraceSource",
                "class ITMFILE(DTSLv1):",
                "    def __init__(self, root):",
                "        DTSLv1.__init__(self, root)",
                "        self.capture = FileTraceCapture(self, 'FILE', r'" + itm.getPath() + "', 'RAW')",
                "        self.addTraceCaptureInterface(self.capture)",
                "        self.addTraceSource(ITMTraceSource(self, 2, 1, 'ITM'))",
                "    def getTraceCaptureForSource(self, source):",
                "        return self.capture",
                "").getBytes(StandardCharsets.UTF_8));

        // Without the database, no port 1 rows appear even though decoders=P1:Text is passed, and
        // the exception row appears because of dwt=true. With the database, the Text script turns
        // port 1 into H and i, and without dwt there is no exception row.
        assertEquals("Port\tData|\tEntered exception 11 (SVCall)|", report(probe, dtslScript, false, "dwt=true", "decoders=P1:Text"));
        assertEquals("Port\tData|1\tH|1\ti|", report(probe, dtslScript, true, "decoders=P1:Text"));
    }

    /**
     * Connects a DTSL root connection with these properties and runs TraceReport with source=ITM,
     * file=report.txt and headers=true plus params, writing into a fresh folder. It returns the
     * file's text with each line separator replaced by "|", so that the expected report fits on
     * one line.
     */
    private String report(File probe, File dtslScript, boolean database, String... params) throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty(ConnectionProperties.CONFIGURATION, probe.getPath());
        properties.setProperty(DTSLConnection.DTSL_CONFIGURATION_SCRIPT, dtslScript.getPath());
        properties.setProperty(DTSLConnection.DTSL_CONFIGURATION, "ITMFILE");
        if (database) {
            // Both the XML and compiled database locations point at the temporary folder, and the
            // four keys below select the board and the project entries written by the test.
            properties.setProperty(ConnectionProperties.CDB_XML_FILE, folder.getRoot().getPath());
            properties.setProperty(ConnectionProperties.CDB_COMPILED_FILE, folder.getRoot().getPath());
            properties.setProperty(ConnectionProperties.CDB_PLATFORM_KEY, "Acme - Board2");
            properties.setProperty(ConnectionProperties.CDB_PROJECT_TYPE_KEY, "Bare Metal Debug");
            properties.setProperty(ConnectionProperties.CDB_EXECUTION_ENV_KEY, "BARE_METAL");
            properties.setProperty(ConnectionProperties.CDB_DEBUG_ACTIVITY_KEY, "Debug Cortex-M3");
        }
        // The real target connection supplies the DTSL connection that TraceCommandManager uses,
        // while the dummy root connection only supplies a device for the connection passed to
        // call.
        IRootConnection dtsl = (IRootConnection) TargetConnectionFactory.createTargetConnection();
        dtsl.connect(properties);
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        DummyConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        final File out = folder.newFolder();
        List<String> args = new ArrayList<>(Arrays.asList("source=ITM", "file=report.txt", "headers=true"));
        args.addAll(Arrays.asList(params));
        ExternalCommandResult result = new ExternalCommandResult();
        try {
            // The callbacks give no execution context and name the fresh folder as working
            // directory, which is where the relative file=report.txt ends up.
            new TraceReport(new TraceCommandManager(dtsl.getDTSLConnection(), null, null, new ITraceCommandCallbacks() {
                public IExecutionContext getExecutionContext() { return null; }
                public File getCurrentWorkingDirectoy() { return out; }
            })).call(args, result, connection);
        } finally {
            // Disconnecting in finally closes the DTSL connection even when the command throws.
            dtsl.disconnect();
        }
        // Errors reported through the result instead of being thrown fail here, with their text as
        // the message.
        assertTrue(result.getErrors().toString(), result.getErrors().isEmpty());
        String text = new String(Files.readAllBytes(new File(out, "report.txt").toPath()), StandardCharsets.UTF_8);
        return text.replace(System.lineSeparator(), "|");
    }
}
