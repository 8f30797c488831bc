package com.belbelio.debug.trace.events.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.trace.decode.ByteCapture;
import com.belbelio.debug.trace.events.IDecoderFactory;
import com.belbelio.debug.trace.events.itm.ITMCustomDecoder;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * Failures while an ITM event report is written reach the caller.
 */
public class EventReportErrorsTest {

    @Test(timeout = 60000)
    public void aRowThatCannotBeWrittenFailsTheReport() {
        IDecoderFactory noDecoders = new IDecoderFactory() {
            public Set<String> decoderNames() { return Collections.emptySet(); }
            public ITMCustomDecoder create(String name, Consumer<String> sink) { return null; }
        };
        // synchronisation, then exception 11 entered
        ByteCapture itm = new ByteCapture(0, 0, 0, 0, 0, 0x80, 0x0E, 0x0B, 0x10);
        try {
            new ITMTraceReportCommand(noDecoders, row -> { throw new IOException("disk full"); }, new NullProgressMonitor(), 0, itm,
                    Collections.emptyMap(), (message, e) -> {}, true).execute();
            fail("the report was taken as complete");
        } catch (RuntimeException e) {
            assertEquals("disk full", e.getCause().getMessage());
        }
    }
}
