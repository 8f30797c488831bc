/*
 * Named holder for the execution contexts of one cluster.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Contains a list of all contexts in the same cluster
 */
public class ExecutionContextCluster implements IExecutionContextCluster {
    
    /**
     * Null until add is called; listExecutionContexts then returns this same list.
     */
    private List<IExecutionContext> m_contexts;
    private String m_name;
    
    public ExecutionContextCluster(String name){
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public List<IExecutionContext> listExecutionContexts() {
        return m_contexts;
    }

    /**
     * Replaces rather than appends, and keeps the given list object itself, so later changes to
     * that list show through.
     */
    public void add(List<IExecutionContext> contexts){
        m_contexts = contexts;
    }
}
