package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Represents a cluster of execution contexts.
 * A cluster is a superset of processes and threads, so all processes and threads
 * from a particular cluster can be queried using one interface method.
 */
public interface IExecutionContextCluster {
	
	/**
	 * @return Returns the cluster name, never {@code null}.
	 */
	String getName();
	
	/**
	 * @return Returns a list of execution contexts for the cluster, never {@code null}.
	 * This list can be empty for some clusters. The list gets updated automatically
	 * as threads are created and terminated.
	 */
	List<IExecutionContext> listExecutionContexts();
}
