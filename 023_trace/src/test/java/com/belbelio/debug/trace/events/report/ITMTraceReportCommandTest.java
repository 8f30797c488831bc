package com.belbelio.debug.trace.events.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.configdatabase.interfaces.IConfigDatabase;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.trace.decode.ByteCapture;
import com.belbelio.debug.trace.events.IErrorSink;
import com.belbelio.debug.trace.events.ITMDecoderFactory;
import com.belbelio.debug.trace.events.IEventRow;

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

    @Test(timeout = 60000)
    public void stimulusAndExceptionPacketsBecomeRows() throws Exception {
        File scripts = folder.newFolder("Scripts", "itm_event_decode");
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
        IConfigDatabase cdb = (IConfigDatabase) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConfigDatabase.class },
                (proxy, method, args) -> Collections.singletonList(folder.getRoot()));
        List<Throwable> errors = new ArrayList<>();
        IErrorSink errorSink = (msg, e) -> errors.add(e);

        ByteCapture itm = new ByteCapture(
            0, 0, 0, 0, 0, 0x80,   // synchronisation
            0x09, 'H',             // port 1, one byte
            0x10,                  // local timestamp 1
            0x09, 'i',
            0x0E, 0x0B, 0x10);     // exception trace: exception 11 entered
        List<IEventRow> rows = new ArrayList<>();
        new ITMTraceReportCommand(new ITMDecoderFactory(cdb, errorSink), rows::add, new NullProgressMonitor(), 0, itm,
                Collections.singletonMap(1, "Text"), errorSink, true).execute();

        assertTrue(errors.toString(), errors.isEmpty());
        List<String> text = new ArrayList<>();
        for (IEventRow row : rows) {
            text.add(row.getChannel() + ":" + row.getData() + "@" + row.getLocalTimestamp());
        }
        // The local timestamp times the packet before it.
        assertEquals(Arrays.asList("1:H@1", "1:i@0", ":Entered exception 11 (SVCall)@0"), text);
    }
}
