/*
 * Checks that LinuxAppRegister passes a 64-bit write through to the register it wraps. A 64-bit
 * DummyRegister named X0 is wrapped, written through the wrapper for the dummy target's first
 * execution context, and read back straight from the dummy register.
 */
package com.belbelio.debug.os.linux.shim;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyRegister;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import org.junit.Test;

/**
 * A register of a Linux application takes a value written as a long in full.
 */
public class LinuxAppRegisterTest {

    @Test
    public void sixtyFourBitValueIsWrittenWhole() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        DummyConnection connection = new DummyConnection(ByteOrder.LE, properties, root.discoverDevices().get(0), false);
        connection.connect(properties);
        // The write and the read-back use the same context, the first one the dummy target lists.
        IExecutionContext process = connection.getExecutionContextSupport().listAllExecutionContexts().get(0);
        DummyRegister x0 = new DummyRegister(connection, "X0", 64);

        // Every byte of the value differs and both 32-bit halves are non-zero, so a dropped upper
        // half or a reordered byte would read back differently.
        new LinuxAppRegister(connection, x0).setValueAsLong(process, 0x1122334455667788L);

        assertEquals(0x1122334455667788L, x0.getValueAsLong(process));
    }
}
