/*
 * Presents a device or snapshot as exactly one execution context with id 1, fixed at construction
 * and kept in a one-element list. Every query resolves to that context, including the context for
 * any RDDI event. Switching context does nothing and changing run mode is refused, so the mode
 * stays ALL_CONTEXTS. The two nested variants differ only in whether they create a device or a
 * snapshot context, and both report no clusters.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.rddi.RDDI_Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for both Device access and Snapshot access, simply provides a single context for the device being
 * accessed.
 */
abstract class SingleExecutionContextSupport implements IRealExecutionContextSupport {

    /**
     * Used for live devices; wraps the device in a DeviceExecutionContext.
     */
    static class DeviceExecutionContextSupport extends SingleExecutionContextSupport {

        DeviceExecutionContextSupport(IDevice device) {
            super(device, new DeviceExecutionContext(1L, device));
        }

        @Override
        public List<IExecutionContextCluster> listAllClusters() {
            return Collections.emptyList();
        }

    }

    /**
     * Same as the device variant but builds a SnapshotExecutionContext.
     */
    static class SnapshotExecutionContextSupport extends SingleExecutionContextSupport {

        SnapshotExecutionContextSupport(IDevice device) {
            super(device, new SnapshotExecutionContext(1L, device));
        }

        @Override
        public List<IExecutionContextCluster> listAllClusters() {
            return Collections.emptyList();
        }

    }

    private final IExecutionContext m_context;

    private final List<IExecutionContext> m_contexts;

    protected SingleExecutionContextSupport(IDevice device, IExecutionContext context) {
        this.m_context = context;
        m_contexts = new ArrayList<>(1);
        m_contexts.add(m_context);
    }

    @Override
    public IExecutionContext getCurrentExecutionContext() throws DebugException {
        return m_context;
    }

    /**
     * Empty: with one context there is nothing to switch to, so any argument is ignored.
     */
    @Override
    public void setCurrentExecutionContext(IExecutionContext execContext) throws DebugException {
    }

    @Override
    public IExecutionContextSupport.ExecutionMode getExecutionMode() throws DebugException {
        return IExecutionContextSupport.ExecutionMode.ALL_CONTEXTS;
    }

    @Override
    public void setRunMode(IExecutionContextSupport.ExecutionMode executionMode) throws FeatureNotSupportedException, DebugException {
        throw new FeatureNotSupportedException(Messages.FAILED_TO_SET_RUN_MODE);
    }

    @Override
    public List<IExecutionContext> listExecutionContexts() throws DebugException {
        // Returns the stored list itself, not a copy.
        return m_contexts;
    }

    @Override
    public List<IExecutionContext> listAllExecutionContexts() throws DebugException {
        return listExecutionContexts();
    }

    @Override
    public IExecutionContext getRDDIEventContext(RDDI_Event event) {
        return m_context;
    }

    /**
     * A context counts as terminated exactly when it is not the one held here, as judged by the
     * list's equals-based contains.
     */
    @Override
    public boolean isExecutionContextTerminated(IExecutionContext execContext) throws DebugException {
        return !m_contexts.contains(execContext);
    }

}
