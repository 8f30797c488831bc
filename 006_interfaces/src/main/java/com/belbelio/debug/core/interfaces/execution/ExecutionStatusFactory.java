/*
 * Static helpers that pick the concrete status class for each execution state and pass their
 * arguments straight to its constructor, returning it typed as IExecutionStatus. Statuses for a
 * running, paused, terminated, powered-down or held-in-reset target take only a connection and
 * context. Every stopped variant also takes a stop address and register set keys, and some add
 * breakpoints or a signal number.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

import javax.annotation.Nonnull;

public class ExecutionStatusFactory
{
	public static IExecutionStatus createRunningStatus(IConnection connection, IExecutionContext execContext)
	{
		return new RunningStatus(connection, execContext);
	}

	public static IExecutionStatus createPausedStatus(IConnection connection, IExecutionContext execContext)
	{
		return new PausedStatus(connection, execContext);
	}

	public static IExecutionStatus createStoppedStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, List<RegisterSetKey> registerSetKeys)
	{
		// Plain stopped status with no stated reason; the step, breakpoint, signal, application,
		// function-call and semihosting variants below take the same stop address and key list.
		return new StoppedStatus(connection, execContext, stopAddress, registerSetKeys);
	}

	public static IExecutionStatus createStoppedStepStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, List<RegisterSetKey> registerSetKeys)
	{
		return new StoppedStepStatus(connection, execContext, stopAddress, registerSetKeys);
	}

	/**
	 * Overloaded with a single-breakpoint form below; a bare null fourth argument fits both
	 * overloads and does not compile, so cast it to choose one.
	 */
	public static IExecutionStatus createStoppedBreakpointStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, List<IBreakpoint> breakpoints, List<RegisterSetKey> registerSetKeys)
	{
		return new StoppedBreakpointStatus(connection, execContext, stopAddress, breakpoints, registerSetKeys);
	}

	public static IExecutionStatus createStoppedBreakpointStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, IBreakpoint breakpoint, List<RegisterSetKey> registerSetKeys)
	{
		return new StoppedBreakpointStatus(connection, execContext, stopAddress, breakpoint, registerSetKeys);
	}

	/**
	 * Takes the same arguments as the list breakpoint form but builds
	 * StoppedUnknownBreakpointStatus, so the two differ only in the class returned.
	 */
	public static IExecutionStatus createStoppedUnknownBreakpointStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, List<IBreakpoint> breakpoints, List<RegisterSetKey> registerSetKeys)
	{
		return new StoppedUnknownBreakpointStatus(connection, execContext, stopAddress, breakpoints, registerSetKeys);
	}

	/**
	 * The signal number is passed as given; no range check happens here, so zero or negative
	 * values reach SignalStatus unchanged.
	 */
	public static IExecutionStatus createStoppedSignalStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, int signalNumber, List<RegisterSetKey> registerSetKeys)
	{
		return new SignalStatus(connection, execContext, stopAddress, signalNumber, registerSetKeys);
	}

	public static IExecutionStatus createStoppedApplicationStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, List<RegisterSetKey> registerSetKeys)
	{
		return new StoppedApplicationStatus(connection, execContext, stopAddress, registerSetKeys);
	}

	/**
	 * Returns ExecutedFunctionCallStatus, whose isStoppedDueToCompletedFunctionCall always answers
	 * true and whose createCopy keeps that type.
	 */
	public static IExecutionStatus createStoppedFunctionCallStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, List<RegisterSetKey> registerSetKeys)
	{
		return new ExecutedFunctionCallStatus(connection, execContext, stopAddress, registerSetKeys);
	}

	public static IExecutionStatus createStoppedSemiHostingStatus(IConnection connection, IExecutionContext execContext, ILazyableAddress stopAddress, List<RegisterSetKey> registerSetKeys)
	{
		return new StoppedSemihostingStatus(connection, execContext, stopAddress, registerSetKeys);
	}

	/**
	 * Only this method marks its parameters with the javax Nonnull annotation; the others carry no
	 * nullness markers, and no method here checks for null before calling a constructor.
	 */
	public static IExecutionStatus createTerminatedStatus(@Nonnull IConnection connection, @Nonnull IExecutionContext execContext)
	{
		return new TerminatedStatus(connection, execContext);
	}

	public static IExecutionStatus createPoweredDownStatus(IConnection connection, IExecutionContext execContext)
	{
		return new PoweredDownStatus(connection, execContext);
	}

	public static IExecutionStatus createHeldInResetStatus(IConnection connection, IExecutionContext execContext)
	{
		return new HeldInResetStatus(connection, execContext);
	}
}
