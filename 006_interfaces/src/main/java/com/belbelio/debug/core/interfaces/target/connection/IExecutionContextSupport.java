package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Provides functionality for dealing with processes and threads on multicore connection.
 *
 */
public interface IExecutionContextSupport {

	/**
	 *  Execution mode determines the scope for execution control operations
	 *  such as stop, step, and run.<br>
	 *  <li> {@link ExecutionMode#CURRENT_CONTEXT_ONLY} -
	 *  execution control operations apply to the current process only.
	 *  <li>	{@link ExecutionMode#ALL_CONTEXTS} -
	 *  execution control operations apply to all processes.
	 */
	public enum ExecutionMode {
		/** Execution control operations pause or resume the current process only. */
		CURRENT_CONTEXT_ONLY,
		/** Execution control operations pause or resume all processes that are selected in the Debug control view. */
		ALL_CONTEXTS
	}

	/**
	 * Gets the current execution mode.
	 *
	 * @return current execution mode.
	 * @throws DebugException if an error occurs.
	 */
	public ExecutionMode getExecutionMode() throws DebugException;

	/**
	 * Sets the new execution mode.
	 *
	 * @param newMode new execution mode.
	 * @throws DebugException if an error occurs.
	 * @throws FeatureNotSupportedException when the execution mode cannot be set due to
	 * connection limitations (i.e. changing the execution modes is not supported).
	 */
	public void setRunMode(ExecutionMode newMode) throws FeatureNotSupportedException, DebugException;

	/**
	 * Gets a list of all active execution contexts.
	 * @return a list of all running execution contexts or an empty list if there are none, never {@code null}.
	 * @throws DebugException if an error occurs.
	 */
	public List<IExecutionContext> listExecutionContexts() throws DebugException;

	/**
	 * Gets a list of all execution contexts including running and terminated processes, threads and clusters.
	 * @return a list of all execution contexts, threads or an empty list if there are none, never {@code null}.
	 * @throws DebugException if an error occurs.
	 */
	List<IExecutionContext> listAllExecutionContexts() throws DebugException;

	/**
	 * Indicates whether a given execution context is terminated or not.
	 * @param processOrThreadContext Either a process or thread context.
	 * @return  for a process context: {@code true} if all child threads of this process has been terminated;
	 * for a thread context: {@code true} if this context has been terminated; {@code false} otherwise.
	 * @throws DebugException if an error occurs.
	 */
	public boolean isExecutionContextTerminated(IExecutionContext processOrThreadContext) throws DebugException;
	
	/**
	 * Provides a way to examine the full list of clusters.
	 * 
	 * @return a list of all execution clusters, never {@code null}, the list can be empty.
	 * @throws DebugException if an error occurs.
	 */
	List<IExecutionContextCluster> listAllClusters() throws DebugException;
}
