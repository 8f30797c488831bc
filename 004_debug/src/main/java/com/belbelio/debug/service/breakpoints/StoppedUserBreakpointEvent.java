/*
 * Event reporting a stop at a user breakpoint. It carries the connection, the stop address, the
 * execution context that stopped, and the matching Breakpoint. It implements IEvent directly, so
 * it keeps its own connection field.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class StoppedUserBreakpointEvent implements IEvent {

	/**
	 * Package-private, unlike the other fields, so code in this package can read or reassign it
	 * directly.
	 */
	Breakpoint breakpoint;
	private IConnection connection;
	private IAddress address;
	private IExecutionContext execContext;

	public StoppedUserBreakpointEvent(IConnection connection, IAddress address, IExecutionContext execContext, Breakpoint bp) {
		this.breakpoint = bp;
		this.connection = connection;
		this.address = address;
		this.execContext = execContext;
	}

	public IAddress getStopAddress() {
		return address;
	}

	public IExecutionContext getExecutionContext() {
		return execContext;
	}

	public Breakpoint getBreakpoint() {
		return breakpoint;
	}

	public IConnection getConnection() {
		return connection;
	}

}
