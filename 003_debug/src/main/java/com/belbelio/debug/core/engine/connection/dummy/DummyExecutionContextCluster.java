/*
 * Pairs a name with a list of execution contexts; the list passed in is stored and returned as is,
 * so later changes the caller makes to it show in listExecutionContexts.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class DummyExecutionContextCluster implements IExecutionContextCluster {

    private final String name;
    private final List<IExecutionContext> contexts;

    public DummyExecutionContextCluster(String name, List<IExecutionContext> contexts) {
        this.name = name;
        this.contexts = contexts;
    }

    public String getName() {

        return name;
    }

    @Override
    public List<IExecutionContext> listExecutionContexts() {

        return contexts;
    }
}
