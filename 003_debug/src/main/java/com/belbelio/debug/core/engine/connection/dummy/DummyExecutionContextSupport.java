/*
 * Keeps in-memory lists of execution contexts and clusters and reports them through
 * IExecutionContextSupport, always in ALL_CONTEXTS mode. Both context listing methods return an
 * unmodifiable view of the same list, so their results never differ. listAllClusters returns the
 * cluster list itself. The add methods skip entries already present by equals, so each context or
 * cluster is stored at most once.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DummyExecutionContextSupport implements IExecutionContextSupport {

    private List<IExecutionContext> contexts = new ArrayList<>();
    private List<IExecutionContextCluster> clusters = new ArrayList<>();

    @Override
    public ExecutionMode getExecutionMode() throws DebugException {

        return IExecutionContextSupport.ExecutionMode.ALL_CONTEXTS;
    }

    @Override
    public List<IExecutionContext> listExecutionContexts() throws DebugException {

       return Collections.unmodifiableList(contexts);
    }

    @Override
    public List<IExecutionContext> listAllExecutionContexts() throws DebugException {

        return Collections.unmodifiableList(contexts);
    }

    public void setRunMode(ExecutionMode executionMode) throws FeatureNotSupportedException, DebugException {
         // Not required.
    }

    public void addExecutionContext(IExecutionContext execContext) {

        if (!contexts.contains(execContext)) {
            contexts.add(execContext);
        }
    }

    /**
     * Removing a context that is not listed leaves the list unchanged.
     */
    public void removeExecutionContext(IExecutionContext execContext) {

        contexts.remove(execContext);
    }

    public void addExecutionContextCluster(IExecutionContextCluster cluster) {

        if (!clusters.contains(cluster)) {
            clusters.add(cluster);
        }

    }

    public boolean isExecutionContextTerminated(IExecutionContext execContext) throws DebugException {

        // Terminated means not currently listed, so a context that was never added reports true.
        return !contexts.contains(execContext);
    }

    @Override
    public List<IExecutionContextCluster> listAllClusters() throws DebugException {

        return clusters;
    }
}
