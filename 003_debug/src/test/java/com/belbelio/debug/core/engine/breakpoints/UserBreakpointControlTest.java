/*
 * Exercises user breakpoints on the dummy runnable target: stopping at an enabled breakpoint,
 * pending locations that cannot be resolved, internal breakpoints wrapping an existing target
 * breakpoint, and skip mode. Each test gets a fresh connection from connect(), so each starts with
 * a new breakpoint control, and addresses are built through the connection's address factory for
 * the first execution context.
 */
package com.belbelio.debug.core.engine.breakpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyTargetConnection;
import com.belbelio.debug.core.engine.connection.dummy.runnable.DummyRunnableConnection;
import com.belbelio.debug.core.engine.connection.dummy.runnable.DummyTargetRunControl;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * User breakpoints on the built-in dummy target with its run control.
 */
public class UserBreakpointControlTest {

    private DummyRunnableConnection connection;
    private IExecutionContext execContext;
    private ISymbolContext symbols;
    private IUserBreakpointControl control;

    /**
     * Order matters: the memory access is set before the connection is built, while the run
     * control is constructed from the connection and so can only be added after it exists; both
     * sit in the same properties object handed to connect(). processEvents() runs before the
     * execution context list is read, and the first context is used throughout.
     */
    @Before
    public void connect() throws Exception {
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
        connection = new DummyRunnableConnection(ByteOrder.LE, properties, new DummyTargetConnection(), false);
        properties.setProperty(DummyConnectionProperties.RUN_CONTROL, new DummyTargetRunControl(connection));
        connection.connect(properties);
        connection.processEvents();
        execContext = connection.getExecutionContextSupport().listAllExecutionContexts().get(0);
        symbols = connection.getSymbolContext(execContext);
        control = connection.getUserBreakpointControl();
    }

    private IAddress address(String text) throws Exception {
        return connection.getAddressFactory().createAddress(execContext, text);
    }

    @Test
    public void runStopsAtAnEnabledBreakpoint() throws Exception {
        IUserBreakpoint bp = control.createAndResolveUserBreakpoint(execContext,
                new UserBreakpointLocation(Collections.singleton(address("0x200"))), null, null, symbols);
        // Enabled before the run, so the run is expected to stop with the execution address at
        // exactly 0x200.
        bp.enable(connection, execContext);
        connection.getRunControl().run(execContext, true);
        assertEquals(address("0x200"), connection.getExecutionState().getExecutionAddress(execContext));
        assertTrue(connection.isStopped(execContext));
    }

    @Test
    public void unresolvedLocationsPendOrAreDropped() throws Exception {
        UserBreakpointLocation nowhere = new UserBreakpointLocation("no_such_function", null);
        // Created without resolving, so it stays in the list as deferred and receives ID 1 as the
        // first user breakpoint of this fresh control.
        IUserBreakpoint pended = control.createUserBreakpoint(execContext, nowhere, null, null);
        assertThrows(BreakpointResolutionException.class, () -> control.resolveUserBreakpoint(execContext, pended, symbols));
        assertTrue(pended.isDeferred());
        assertEquals(Integer.valueOf(1), pended.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY));
        // a pending breakpoint is found again from a new location naming the same place
        assertEquals(new UserBreakpointLocation("no_such_function", null), pended.getBreakLocation());

        // Creating and resolving in one call fails for the same location and adds nothing, leaving
        // the earlier pending breakpoint as the only listed one.
        assertThrows(BreakpointResolutionException.class, () -> control.createAndResolveUserBreakpoint(execContext,
                new UserBreakpointLocation("no_such_function", null), null, null, symbols));
        assertEquals(Collections.singletonList(pended), control.listUserBreakpoints());

        control.deleteUserBreakpoint(pended, execContext);
        // Once deleted, the breakpoint is no longer known to the control, so deleting it a second
        // time raises BreakpointException.
        assertThrows(BreakpointException.class, () -> control.deleteUserBreakpoint(pended, execContext));
    }

    @Test
    public void internalBreakpointsKeepTheirTargetBreakpointsAndAreNotListed() throws Exception {
        IBreakpoint target = connection.getBreakpointControl().createInstructionBreakpoint(execContext, address("0x500"), null);
        // Wraps the target breakpoint created just above at 0x500, which stays enabled, and is
        // kept out of listUserBreakpoints().
        IUserBreakpoint internal = control.createInternalBreakpoint(execContext,
                new UserBreakpointLocation(Collections.singleton(address("0x500"))), Collections.singleton(target), symbols,
                Messages.FAILED_TO_RESOLVE_BREAKPOINT.format());
        assertTrue(target.isEnabled());
        assertTrue(control.listUserBreakpoints().isEmpty());
        // Deleting the internal breakpoint also removes the wrapped target breakpoint from the
        // connection's breakpoint control.
        control.deleteUserBreakpoint(internal, execContext);
        assertTrue(connection.getBreakpointControl().listBreakpoints().isEmpty());
    }

    @Test
    public void skipModeCoversExistingAndNewBreakpoints() throws Exception {
        IUserBreakpoint first = control.createAndResolveUserBreakpoint(execContext,
                new UserBreakpointLocation(Collections.singleton(address("0x300"))), null, null, symbols);
        first.enable(connection, execContext);
        // Skip mode is turned on after first exists and before second is created, so the asserts
        // cover both an existing and a new breakpoint.
        control.skipBreakpoints(execContext);
        IUserBreakpoint second = control.createAndResolveUserBreakpoint(execContext,
                new UserBreakpointLocation(Collections.singleton(address("0x400"))), null, null, symbols);
        second.enable(connection, execContext);
        assertTrue(first.isSkipped() && second.isSkipped());
        // Skipping shows on the target side: the underlying internal breakpoint of the newly
        // enabled second one is disabled, and unskipBreakpoints enables it again.
        assertFalse(second.listUnderlyingBreakpoints().get(0).getInternalBreakpoint().isEnabled());

        control.unskipBreakpoints(execContext);
        assertFalse(control.areBreakpointsSkipped());
        assertTrue(second.listUnderlyingBreakpoints().get(0).getInternalBreakpoint().isEnabled());
    }
}
