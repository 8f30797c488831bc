/*
 * Base implementation of IExecutionStatus holding a fixed connection, a replaceable execution
 * context, a row of independent boolean state flags and the stop details. A state is described by
 * calling the public setters after the constructor has put every flag to false. Nothing ties the
 * flags together, so setting one never clears another. The changed flag is a separate marker that
 * starts true and is altered only through setStatusChanged.
 */
package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

public abstract class ExecutionStatus implements IExecutionStatus
{
	/**
	 * The connection of this status.
	 */
	private final IConnection connection;

	/**
	 * The execution context
	 */
	private IExecutionContext execContext;

	/**
	 * Execution state flags.
	 */
	private boolean isRunning;
	private boolean isStopped;
	private boolean isStoppedDueToBreakpoint;
	private boolean isStoppedDueToUnknownBreakpoint;
	private boolean isStoppedDueToInstructionStep;
	private boolean isStoppedDueToSignal;
	private boolean isStoppedDueToApplicationEnd;
	private boolean isStoppedDueToCompletedFunctionCall;
	private boolean isSuspendedDueToSemihostingOperation;
	private boolean isTerminated;
	private boolean isPoweredDown;
	/**
	 * Backs isHeldInReset and setHeldInReset; no other member reads or writes it.
	 */
	private boolean isPoweredDownByHeldInReset;
	private boolean isPaused;

	private ILazyableAddress stopAddress;
	private int stopSignalNumber;
	private List<IBreakpoint> stopBreakpoints;
	/**
	 * Set true by the constructor and otherwise changed only by setStatusChanged; none of the
	 * state setters update it.
	 */
	private boolean hasChanged;
	/**
	 * Unlike the other fields, the constructor does not touch this one, so it stays null until
	 * setRegisterSetKeys is called.
	 */
	private List<RegisterSetKey> registerSetKeys;

	protected ExecutionStatus(IConnection connection, IExecutionContext execContext)
	{
		this.connection = connection;
		this.execContext = execContext;

		// These setters are public and non-final, so an override in a subclass runs here before
		// that subclass's own field initialisers and constructor body.
		setRunning(false);
		setPaused(false);
		setStopped(false);
		setStoppedDueToBreakpoint(false);
		setStoppedDueToUnknownBreakpoint(false);
		setStoppedDueToInstructionStep(false);
		setStoppedDueToSignal(false);
		setStoppedDueToApplicationEnd(false);
		setStoppedDueToCompletedFunctionCall(false);
		setSuspendedDueToSemihostingOperation(false);
		setTerminated(false);
		setPoweredDown(false);
		setHeldInReset(false);
		setStopAddress(null);
		setStopSignalNumber(0);
		setStopBreakpoints(null);

		// A freshly built status therefore reports a change until someone calls
		// setStatusChanged(false).
		setStatusChanged(true);
	}

	@Override
	public IConnection getConnection()
	{
		return connection;
	}

	@Override
	public IExecutionContext getExecutionContext()
	{
		return execContext;
	}

	/**
	 * Only the context can be swapped after construction; the connection is final.
	 */
	@Override
	public void setExecutionContext(@NonNull IExecutionContext execContext)
	{
		this.execContext = execContext;
	}

	@Override
	public boolean isRunning()
	{
		return isRunning;
	}

	@Override
	public boolean isPaused()
	{
		return isPaused;
	}

	@Override
	public boolean isStopped()
	{
		return isStopped;
	}

	@Override
	public boolean isStoppedDueToBreakpoint()
	{
		return isStoppedDueToBreakpoint;
	}

	@Override
	public boolean isStoppedDueToUnknownBreakpoint()
	{
		return isStoppedDueToUnknownBreakpoint;
	}

	@Override
	public boolean isStoppedDueToInstructionStep()
	{
		return isStoppedDueToInstructionStep;
	}

	@Override
	public boolean isStoppedDueToSignal()
	{
		return isStoppedDueToSignal;
	}

	@Override
	public boolean isStoppedDueToApplicationEnd()
	{
		return isStoppedDueToApplicationEnd;
	}

	@Override
	public boolean isStoppedDueToCompletedFunctionCall()
	{
		return isStoppedDueToCompletedFunctionCall;
	}

	@Override
	public boolean isSuspendedDueToSemihostingOperation()
	{
		return isSuspendedDueToSemihostingOperation;
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.execution.IExecutionStatus#isTerminated()
	 */
	@Override
	public boolean isTerminated()
	{
		return isTerminated;
	}

	@Override
	public boolean isPoweredDown()
	{
		return isPoweredDown;
	}

	@Override
	public boolean isHeldInReset()
	{
		return isPoweredDownByHeldInReset;
	}

	/**
	 * Declares DebugException although this body just returns the stored address, which is null
	 * unless setStopAddress supplied one.
	 */
	@Override
	public ILazyableAddress getStopAddress() throws DebugException
	{
		return stopAddress;
	}

	@Override
	public int getStopSignalNumber()
	{
		return stopSignalNumber;
	}

	@Override
	public List<IBreakpoint> getStopBreakpoints()
	{
		// Returns the stored list itself, null after construction, so changes the caller makes to
		// it reach this status.
		return stopBreakpoints;
	}

	@Override
	public List<RegisterSetKey> getRegisterSetKeys()
	{
		// Same reference rule as the stop breakpoints; this list is not set by the constructor at
		// all.
		return registerSetKeys;
	}

	@Override
	public String toString()
	{
		// For a subclass, the simple name of that subclass is printed, then a space and the
		// context's own toString.
		return getClass().getSimpleName() + " " + execContext;
	}

	public void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}

	public void setPaused(boolean isPaused)
	{
		this.isPaused = isPaused;
	}

	/**
	 * Setting stopped does not clear running or any other flag; callers keep the combination
	 * consistent themselves.
	 */
	public void setStopped(boolean isStopped)
	{
		this.isStopped = isStopped;
	}

	public void setStoppedDueToBreakpoint(boolean isStoppedDueToBreakpoint)
	{
		this.isStoppedDueToBreakpoint = isStoppedDueToBreakpoint;
	}

	public void setStoppedDueToUnknownBreakpoint(boolean isStoppedDueToUnknownBreakpoint)
	{
		this.isStoppedDueToUnknownBreakpoint = isStoppedDueToUnknownBreakpoint;
	}

	public void setStoppedDueToInstructionStep(boolean isStoppedDueToInstructionStep)
	{
		this.isStoppedDueToInstructionStep = isStoppedDueToInstructionStep;
	}

	public void setStoppedDueToSignal(boolean isStoppedDueToSignal)
	{
		this.isStoppedDueToSignal = isStoppedDueToSignal;
	}

	public void setStoppedDueToApplicationEnd(boolean isStoppedDueToApplicationEnd)
	{
		this.isStoppedDueToApplicationEnd = isStoppedDueToApplicationEnd;
	}

	public void setStoppedDueToCompletedFunctionCall(boolean isStoppedDueToCompletedFunctionCall)
	{
		this.isStoppedDueToCompletedFunctionCall = isStoppedDueToCompletedFunctionCall;
	}

	public void setSuspendedDueToSemihostingOperation(boolean isSuspendedDueToSemihostingOperation)
	{
		this.isSuspendedDueToSemihostingOperation = isSuspendedDueToSemihostingOperation;
	}

	public void setTerminated(boolean isTerminated)
	{
		this.isTerminated = isTerminated;
	}

	public void setPoweredDown(boolean isPoweredDown)
	{
		this.isPoweredDown = isPoweredDown;
	}

	public void setHeldInReset(boolean isPoweredDownByHeldInReset)
	{
		this.isPoweredDownByHeldInReset = isPoweredDownByHeldInReset;
	}

	public void setStopAddress(ILazyableAddress stopAddress)
	{
		this.stopAddress = stopAddress;
	}

	public void setStopSignalNumber(int stopSignalNumber)
	{
		this.stopSignalNumber = stopSignalNumber;
	}

	/**
	 * Stores the list by reference without copying; null is accepted and is the value the
	 * constructor sets.
	 */
	@Override
	public void setStopBreakpoints(List<IBreakpoint> stopBreakpoints)
	{
		this.stopBreakpoints = stopBreakpoints;
	}


	@Override
	public boolean hasStatusChanged()
	{
		return hasChanged;
	}


	@Override
	public void setStatusChanged(boolean hasChanged)
	{
		this.hasChanged = hasChanged;
	}

	public void setRegisterSetKeys(List<RegisterSetKey> keys)
	{
		this.registerSetKeys = keys;
	}
}
