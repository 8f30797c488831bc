package com.belbelio.debug.service.threads;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.Stack;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This module has the following responsibilities:
 * 
 * <ul>
 * <li/>Provides methods to enumerate threads executing within the operating system.
 * </ul>	
 */
public interface IThreadService {
	
    /**
     * Returns the currently selected thread.
     */
    IThread getCurrentThread() throws DebugException;

    /**
     * Sets the currently selected thread.
     */
    void setCurrentThread(IThread thread) throws DebugException;	
    
    /**
     * Returns a snapshot of the set of threads.
     */
    public Set<IThread> listThreads() throws DebugException;

    /**
     * Returns a list of active execution contexts for all active clusters associated to the current debugged target.
     */
    public Set<IExecutionContext> listActiveExecutionContexts() throws DebugException;
    
    /**
     * Returns a list of all execution contexts for all clusters associated to the current debugged target.
     */
    public Set<IExecutionContext> listAllExecutionContexts() throws DebugException;
    
    
    /**
     * Returns the clusters known at initial connection time.
     */
    public List<IExecutionContextCluster> listAllClusters() throws DebugException;

    /**
     * Returns the current execution context.
     */
    public IExecutionContext getCurrentExecutionContext() throws DebugException;

    /**
     * Sets the current execution context.
     * 
     * @param execContext the execution context to set.
     */
    public void setCurrentExecutionContext(IExecutionContext execContext) throws DebugException;
	
    /**
     * Returns the stack for the specified context.
     */
    public Stack getStack(IExecutionContext context, int levelCount) throws DebugException;

    /**
     * Returns the number assigned to each of the given execution contexts.
     * @param executionContexts the contexts to number
     * @return the number of each context
     */
    public Map<IExecutionContext, Integer> getExecContextNumbers(Set<IExecutionContext> executionContexts) throws DebugException;
    
    /**
     * Returns the number assigned to the given execution context.
     */
    public Integer getExecContextNumbers(IExecutionContext executionContext) throws DebugException; 
}
