/*
 * Stop-mode target access shim for OS extensions. Memory access and breakpoint support return
 * null, so no OS-specific versions are offered. Execution context queries are answered by an
 * extension execution context support built in connect from the child connection's own support,
 * the abstraction, the execution control context and the provider. Both getters therefore return
 * null until connect has completed.
 */
package com.belbelio.debug.os.extension;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.extension.os.IOSProvider;
import com.belbelio.debug.os.extension.context.ExtensionOSExecutionContextSupport;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.debug.os.stopmode.StopModeTargetAccessShim;
import com.belbelio.debug.os.stopmode.threads.StopModeExecutionContextSupport;

public class ExtensionOSTargetAccessShim extends StopModeTargetAccessShim {

    /**
     * Not final because it is created in connect rather than in the constructor.
     */
    private ExtensionOSExecutionContextSupport execContextSupport;
    private final StopModeOSAbstraction osAbstraction;
    private final IOSProvider osProvider;

    protected ExtensionOSTargetAccessShim(ITargetConnection childTargetConnection, StopModeOSAbstraction osAbstraction, IOSProvider osProvider)
            throws DebugException {
        super(childTargetConnection, osAbstraction);
        // Kept here as well as passed to the super constructor, so that connect can hand it to the
        // execution context support.
        this.osAbstraction = osAbstraction;
        this.osProvider = osProvider;
    }

    @Override
    protected ITargetMemoryAccess getOSMemoryAccess() throws DebugException {
        return null;
    }

    @Override
    protected IBreakpointSupport getOSBreakpointSupport() throws DebugException {
        return null;
    }

    @Override
    public void connect(ConnectionProperties properties, IConnection connection) throws DebugException {
        // Runs before the support is built, so if the base connect throws, execContextSupport
        // keeps its previous value.
        super.connect(properties, connection);

        execContextSupport = new ExtensionOSExecutionContextSupport(childTargetConnection.getExecutionContextSupport(), osAbstraction,
                getExecutionControlContext(), osProvider);
        // The new support is connected with the same IConnection that was passed to this method.
        execContextSupport.connect(connection);
    }

    @Override
    public IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException {
        return execContextSupport;
    }

    @Override
    public StopModeExecutionContextSupport getStopModeExecutionContextSupport() {
        // Returns the same object as getExecutionContextSupport, typed as the stop-mode support
        // that the abstraction adds to its controls.
        return execContextSupport;
    }
}
