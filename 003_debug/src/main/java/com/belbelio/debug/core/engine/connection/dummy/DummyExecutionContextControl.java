/*
 * Keeps the live execution contexts in a plain list, which the base control reads through
 * listActiveExecutionContexts. Adding puts a context in and deleting takes it out. A context
 * counts as terminated exactly when it is not in the list.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.execution.AbstractExecutionContextControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class DummyExecutionContextControl extends AbstractExecutionContextControl {

    public DummyExecutionContextControl(IConnection connection) {

        super(connection);
    }

    private final List<IExecutionContext> contexts = new ArrayList<>();

    @Override
    protected List<IExecutionContext> listActiveExecutionContexts() {
        return contexts;
    }

    public void addExecutionContext(IExecutionContext execContext) throws DebugException {
        contexts.add(execContext);
    }

    public void deleteExecutionContext(IExecutionContext execContext) throws DebugException {
        // Removes one equal occurrence, so a context added twice still counts as live after one
        // delete.
        contexts.remove(execContext);

    }
    @Override
    public boolean isExecutionContextTerminated(IExecutionContext execContext) throws DebugException {
        return !contexts.contains(execContext);
    }
}
