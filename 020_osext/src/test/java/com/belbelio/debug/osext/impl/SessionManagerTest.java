/*
 * Tests the life cycle of the SessionManager singleton's sessions as ConnectionControllers are
 * created, connected and disposed. Both tests record into events. The listener logs a session
 * starting, a disposal and a change of current session. The states listener logs each new state
 * and whether listing contexts then throws DebugSessionNotReadyException. The first test connects
 * a debug service on a dummy target and reads memory through the session API. The second fails to
 * connect and checks the states it passed through.
 */
package com.belbelio.debug.osext.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.osext.ByteOrder;
import com.belbelio.debug.osext.DebugSessionNotReadyException;
import com.belbelio.debug.osext.IAddress;
import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.IDebugSessionListener;
import com.belbelio.debug.osext.IExecutionContext;
import com.belbelio.debug.osext.IMemoryBlock;
import com.belbelio.debug.osext.ISessionManager;
import com.belbelio.debug.osext.ISessionStateListener;
import com.belbelio.debug.osext.SessionState;
import com.belbelio.debug.service.DebugService;
import com.belbelio.debugger.control.ConnectionController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The OS-extension API's sessions follow the IDE's connection controllers; a controller here takes
 * a debug service on the dummy target.
 */
public class SessionManagerTest {

    /**
     * The manager is a single shared instance, so sessions and listeners left behind by one test
     * would affect the next. Each test therefore disposes its controllers and removes its
     * listeners.
     */
    private final ISessionManager sessions = SessionManager.getInstance();
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();

    private final IDebugSessionListener listener = new IDebugSessionListener() {
        @Override
        public void sessionStarted(IDebugSession session) {
            events.add("started " + session.getState());
        }

        @Override
        public void sessionDisposed(IDebugSession session) {
            events.add("disposed");
        }

        @Override
        public void currentSessionChanged(IDebugSession newSession) {
            events.add("current");
        }
    };

    /**
     * On each state change this tries to list the contexts, recording "not ready" only when that
     * throws DebugSessionNotReadyException. Any other failure is ignored.
     */
    private final ISessionStateListener states = event -> {
        events.add(event.getNewState().toString());
        try {
            event.getSession().listExecutionContexts();
        } catch (DebugSessionNotReadyException e) {
            events.add("not ready");
        } catch (Exception e) {
            // only the connecting state is of interest here
        }
    };

    @Test
    public void aConnectedSessionReadsTheTarget() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        DummyRootConnection root = new DummyRootConnection();
        root.connect(properties);
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        DummyConnection connection = new DummyConnection(com.belbelio.debug.core.interfaces.expressions.ByteOrder.LE,
                properties, root.discoverDevices().get(0), false);
        connection.connect(properties);
        connection.setRunning(false);
        com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext core =
                connection.getExecutionContextSupport().listAllExecutionContexts().get(0);
        // These four bytes at 0x100 are what the session must read back later.
        connection.getDataMemoryAccess().writeMemory(core, connection.getAddressFactory().createAddress(core, "0x100"),
                new byte[] { 1, 2, 3, 4 });

        // The listener is added before the controller is made, so the start of its session and the
        // change of current session are recorded.
        sessions.addSessionListener(listener);
        ConnectionController controller = new ConnectionController(null);
        IDebugSession session = sessions.getCurrentSession();
        // The states listener is attached before connect, so CONNECTED is logged. No "not ready"
        // follows it, because contexts can be listed once the session is connected.
        session.addSessionStateListener(states);
        controller.connect(DebugService.createDebugService(connection, System.out));

        assertEquals(SessionState.CONNECTED, session.getState());
        IExecutionContext context = session.listExecutionContexts().iterator().next();
        IAddress address = session.listAddressSpaces().iterator().next().createAddress(0x100);
        IMemoryBlock block = session.readMemory(context, address, 4, 1);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, block.getBytes());
        // The byte order reported in the osext API matches the little-endian order the dummy
        // connection was built with.
        assertEquals(ByteOrder.LE, block.getByteOrder());

        // The states listener is removed before dispose, so the disconnect states are not logged
        // here. The session listener stays attached long enough to log "disposed".
        session.removeSessionStateListener(states);
        controller.dispose();
        sessions.removeSessionListener(listener);
        // With no listeners left, this extra controller adds nothing to events. Disposing it must
        // leave no current session.
        new ConnectionController(null).dispose();
        assertEquals(Arrays.asList("started DISCONNECTED", "current", "CONNECTED", "disposed"), events);
        assertNull(sessions.getCurrentSession());
    }

    @Test
    public void aSessionIsNotReadyWhileItConnects() throws Exception {
        ConnectionController controller = new ConnectionController(null);
        IDebugSession session = sessions.getCurrentSession();
        session.addSessionStateListener(states);
        try {
            // Empty properties reach no target, so connect throws.
            controller.connect(new ConnectionProperties(), null, null);
            fail();
        } catch (DebugException e) {
            // no target answers here
        } finally {
            controller.dispose();
        }
        // CONNECTING is followed by "not ready" from the listing attempt, then DISCONNECTED after
        // the failed connect. Dispose then adds DISCONNECTING and DISCONNECTED. No session
        // listener is added in this test, so no start or dispose events appear.
        assertEquals(Arrays.asList("CONNECTING", "not ready", "DISCONNECTED", "DISCONNECTING", "DISCONNECTED"), events);
    }
}
