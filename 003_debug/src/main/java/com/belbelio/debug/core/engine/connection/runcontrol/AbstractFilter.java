/*
 * Base class for execution-status filters. At construction it copies the run control's connection,
 * source state and run-control state into final fields, so subclasses share those same objects
 * without going through the run control.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;

public abstract class AbstractFilter implements IExecutionStatusFilter {

	protected final ConnectionRunControl runControl;
	protected final IConnectionPrivateImplementation connection;
	protected final SourceState sourceState;
	protected final ConnectionRunControlState state;
	
	public AbstractFilter(ConnectionRunControl runControl) {
		this.runControl = runControl;
		connection = runControl.connection;
		sourceState = runControl.sourceState;
		state = runControl.state;
	}
}
