/*
 * Checks two ways a failure or a shutdown has to end the ITM event report rather than be lost or
 * hang. In the first test, the row consumer throws an IOException, and execute must rethrow it as
 * the cause of a RuntimeException. In the second, EventsReporter.die must release a thread that is
 * blocked writing into a full row queue, without recording an exception.
 */
package com.belbelio.debug.trace.events.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTrig;
import com.belbelio.debug.trace.decode.ByteCapture;
import com.belbelio.debug.trace.events.IDecoderFactory;
import com.belbelio.debug.trace.events.IEventRow;
import com.belbelio.debug.trace.events.itm.ITMCustomDecoder;
import com.belbelio.debug.trace.events.stm.STMObjectWrapper;
import com.belbelio.debug.trace.events.stm.STMTextRow;
import com.belbelio.debug.trace.report.OutputFormat;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Failures while an ITM event report is written reach the caller.
 */
public class EventReportErrorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void aRowThatCannotBeWrittenFailsTheReport() {
        // The factory offers no decoder names, and the command is given an empty port map, so only
        // built-in packets such as the exception produce rows.
        IDecoderFactory noDecoders = new IDecoderFactory() {
            public Set<String> decoderNames() { return Collections.emptySet(); }
            public ITMCustomDecoder create(String name, Consumer<String> sink) { return null; }
        };
        // synchronisation, then exception 11 entered
        ByteCapture itm = new ByteCapture(0, 0, 0, 0, 0, 0x80, 0x0E, 0x0B, 0x10);
        try {
            // The exception packet produces the first row, so the consumer throws at once. The
            // report counts as complete only if execute returns normally, which makes the fail
            // call below reachable.
            new ITMTraceReportCommand(noDecoders, row -> { throw new IOException("disk full"); }, new NullProgressMonitor(), 0, itm,
                    Collections.emptyMap(), (message, e) -> {}, true).execute();
            fail("the report was taken as complete");
        } catch (RuntimeException e) {
            // The IOException must reach the caller as the cause with its message intact, not be
            // swallowed or replaced.
            assertEquals("disk full", e.getCause().getMessage());
        }
    }

    @Test(timeout = 60000)
    public void dieEndsARowWaitingOnAFullQueue() throws Exception {
        EventsReporter reporter = new EventsReporter(folder.newFile("events.csv"), OutputFormat.CSV, Collections.emptyList(), Long.MAX_VALUE);
        IEventRow row = STMTextRow.createRows(new STMObjectWrapper(new STMTrig((byte) 1), null), 16).get(0);
        // with no writer started, 100 batches of 1000 rows fill the queue
        for (int i = 0; i < 100 * 1000; i++) {
            reporter.writeEventRow(row);
        }
        // die is scheduled on another thread after half a second, because the loop below blocks
        // this thread on the full queue. Without die, the test would run into its 60-second
        // timeout.
        Executors.newSingleThreadScheduledExecutor().schedule(reporter::die, 500, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 1000; i++) {
            reporter.writeEventRow(row);
        }
        // Ending the wait through die must not be stored as a report exception.
        assertNull(reporter.getException());
    }
}
