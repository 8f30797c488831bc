package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Used to determine whether a breakpoint hit should actually stop.
 */
@DefaultAnnotation(NonNull.class)
public interface IBreakpointStopFilter
{

	/**
	 * BreakpointProperties stores the aggregate filter under this key; its getBreakpointStopFilter
	 * creates the aggregate on first use, so readers should go through that getter rather than
	 * reading the key directly.
	 */
	public static final PropertyKey<AggregateBreakpointStopFilter> BREAKPOINT_STOP_FILTER =
		new PropertyKey<>("breakpoint_stop_filter");

	/**
	 * Used to determine whether or not the target should be halted on breakpoint hit.
	 * 
	 * @param connection Connection to the target used to evaluate a breakpoint.
	 * @throws DebugException
	 */
	public boolean shouldStop(IConnection connection, IExecutionContext context, IBreakpoint breakpoint) throws DebugException;

	/**
	 * Does filter have side effects?
	 */
	public boolean hasSideEffects();

	/**
	 * Is stop filter transient?
	 */
	public boolean isTransient();
}
