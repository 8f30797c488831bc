/*
 * Connects the dummy target with a LinuxOSAbstraction as its operating system, then sends one
 * stopped-signal event and three application-exit events and processes them together. Both console
 * streams go to one buffer, whose lines, with the ERROR(...) prefix stripped, are compared with
 * the expected messages. The session appenders are removed after the test.
 */
package com.belbelio.debug.os.linux;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.events.ApplicationExitValueEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Linux application awareness on the dummy target reports the signals that stop or end the
 * application, translating gdbserver's signal numbers to Linux ones.
 */
public class LinuxOSAbstractionTest {

    @After
    public void removeConsole() {
        LogFactory.removeSessionAppenders();
    }

    @Test
    public void signalsAreReportedByTheirLinuxNumber() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LogFactory.addConsoleAppender(out, out);
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        // The abstraction goes on the properties before the connection is built from them, and os
        // is kept so its state can be checked.
        LinuxOSAbstraction os = new LinuxOSAbstraction();
        properties.setProperty(ConnectionProperties.OPERATING_SYSTEM, os);
        DummyConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        connection.connect(properties);
        // After connecting, the abstraction reports the OS as ACTIVE.
        assertEquals(OSState.ACTIVE, os.getOSState());
        IExecutionContext process = connection.getExecutionContextSupport().listAllExecutionContexts().get(0);

        // Signal 11 in the stop status is reported as SIGSEGV with its description.
        IExecutionStatus segv = ExecutionStatusFactory.createStoppedSignalStatus(connection, process, null, 11, null);
        connection.getEventSource().sendEvent(new ExecutionStateChangedEvent(connection, Collections.singletonList(segv), true, true));
        // gdbserver signal 10 appears as Linux signal 7, SIGBUS; 7 is reported as an unknown
        // internal signal 7; 0 adds no line, so the three events give two lines.
        for (int gdbServerSignal : new int[] { 10, 7, 0 }) {
            connection.getEventSource().sendEvent(new ApplicationExitValueEvent(connection, process, 0, gdbServerSignal));
        }
        // The four sent events are handled here, before the captured output is read.
        connection.processEvents();

        assertEquals(Arrays.asList(
                Messages.STOPPED_SIGNAL_WITH_DISC.format(11, "SIGSEGV", Messages.SIGSEGV_DESC.format()),
                Messages.STOPPED_SIGNAL_WITH_DISC.format(7, "SIGBUS", Messages.SIGBUS_DESC.format()),
                Messages.UNKNOWN_INTERNAL_SIGNAL.format(7)).toString(),
                Arrays.asList(out.toString().replaceAll("ERROR\\([A-Z0-9]+\\): ", "").split("\\r?\\n")).toString());
    }
}
