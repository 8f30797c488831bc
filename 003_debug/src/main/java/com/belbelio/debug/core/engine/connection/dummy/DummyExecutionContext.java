/*
 * An execution context whose active flag is held locally and can be changed with setActiveContext;
 * each constructor passes the id, the kind and the id's decimal string to the base class.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.AbstractExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;

public class DummyExecutionContext extends AbstractExecutionContext {

    private boolean active = true;

    public DummyExecutionContext() {
        // Defaults chain down: no id means 0 and no kind means USER_THREAD; a context starts
        // active unless the four-argument constructor says otherwise.
        this(0);
    }

    public DummyExecutionContext(long id) {
        this(id, ExecutionContextKind.USER_THREAD);
    }

    public DummyExecutionContext(long id, ExecutionContextKind kind) {
        super(id, kind, String.valueOf(id));
    }

    public DummyExecutionContext(long id, ExecutionContextKind kind, boolean active) {
        super(id,kind, String.valueOf(id));
        this.active = active;
    }

    @Override
    public boolean isActiveContext() throws PropertyException, DebugException {
        return active;
    }

    public void setActiveContext(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return getName()+" "+getKind()+" "+getIdentifier();
    }
}
