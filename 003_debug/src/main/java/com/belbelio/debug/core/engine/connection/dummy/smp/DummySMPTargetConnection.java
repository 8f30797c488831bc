/*
 * Builds a simulated multi-core target whose execution contexts are all of kind CORE (no OS
 * threads) and are numbered from 0 upward. The contexts are created when the execution-context
 * support is initialised, either as one flat set or grouped into named clusters.
 */
package com.belbelio.debug.core.engine.connection.dummy.smp;

import com.belbelio.debug.core.engine.connection.dummy.DummyExecutionContext;
import com.belbelio.debug.core.engine.connection.dummy.DummyExecutionContextCluster;
import com.belbelio.debug.core.engine.connection.dummy.DummyExecutionContextSupport;
import com.belbelio.debug.core.engine.connection.dummy.DummyTargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.List;

// I represent a dummy SMP system (2 cores by default), with execution contexts only (no OS threads)
public class DummySMPTargetConnection extends DummyTargetConnection {
	
	// execution context indices from 0 to n
	private final int cores;
	/**
	 * Holds the per-cluster core counts, or null when the target has no clusters.
	 */
	private final int[] clusters;
	
	public DummySMPTargetConnection() {
		this (2);
	}
	/**
	 * One argument gives a flat count of cores. Zero or several arguments are taken as cluster
	 * sizes whose sum is the core count: for example (2, 4) gives clusters [2, 4] and 6 cores, and
	 * an empty call gives no cores at all.
	 */
	public DummySMPTargetConnection(int ... cores) {
		if (cores.length != 1) {
			clusters = cores;
			int sum = 0;
			for (int v:cores) sum+=v;
			this.cores = sum;
		} else {
			clusters = null;
			this.cores = cores[0];
		}
	}
	
	@Override
	protected void initExecContextSupport() {
		execContextSupport = new DummyExecutionContextSupport();
		if (clusters == null) {
			for (int i=0; i<cores; i++) {
				DummyExecutionContext execContext = new DummyExecutionContext(i, ExecutionContextKind.CORE);
				execContextSupport.addExecutionContext(execContext);
			}
		} else {
			// The index carries on across clusters so that context numbers stay unique over the
			// whole target. With clusters [2, 4], cluster "0" holds contexts 0 and 1, and cluster
			// "1" holds contexts 2 to 5.
			int index = 0;
			int cluster = 0;
			for (int count : clusters) {
				List<IExecutionContext> contexts = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					DummyExecutionContext execContext = new DummyExecutionContext(index, ExecutionContextKind.CORE);
					execContextSupport.addExecutionContext(execContext);
					contexts.add(execContext);
					index++;
				}
				//create a ExecutionContextCluster and add it to the list of clusters
				IExecutionContextCluster executionContextCluster = new DummyExecutionContextCluster(Integer.toString(cluster), contexts);
				execContextSupport.addExecutionContextCluster(executionContextCluster);
				cluster++;
			}
		}
	}
}
