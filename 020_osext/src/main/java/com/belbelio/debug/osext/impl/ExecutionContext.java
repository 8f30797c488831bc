/*
 * Presents a core execution status as the public IExecutionContext view used by this layer.
 * Identifier, name and kind are read from the status's current core execution context on every
 * call, so nothing is cached here. The kind is translated from the core enum, and the state is
 * worked out from the status's boolean flags.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.osext.ExecutionContextKind;
import com.belbelio.debug.osext.ExecutionContextState;
import com.belbelio.debug.osext.IExecutionContext;

class ExecutionContext implements IExecutionContext
{
	private final IExecutionStatus wrapped;
	
	ExecutionContext(IExecutionStatus wrapped)
	{
		this.wrapped = wrapped;
	}
	
	/**
	 * Asks the status for its core context on each call, so each getter reflects whatever context
	 * the status reports at that moment.
	 */
	com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext getWrapped()
	{
		return wrapped.getExecutionContext();
	}

	@Override
	public long getIdentifier()
	{
		return getWrapped().getIdentifier();
	}

	@Override
	public ExecutionContextState getState()
	{
		return adaptStatus(wrapped);
	}

	@Override
	public String getName()
	{
		return getWrapped().getName();
	}

	@Override
	public ExecutionContextKind getKind()
	{
		return adaptKind(getWrapped().getKind());
	}
	
	/**
	 * Maps each core kind to the public constant of the same name. A core kind with no public
	 * counterpart throws IllegalArgumentException instead of returning null.
	 */
	private static ExecutionContextKind adaptKind(final com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind kind)
	{
		switch(kind)
		{
		case CORE:
			return ExecutionContextKind.CORE;
		case KERNEL_THREAD:
			return ExecutionContextKind.KERNEL_THREAD;
		case USER_PROCESS:
			return ExecutionContextKind.USER_PROCESS;
		case USER_THREAD:
			return ExecutionContextKind.USER_THREAD;
		default:
			break;
		}
		
		throw new IllegalArgumentException("unknown kind: " + kind);
	}
	
	/**
	 * Flags are tested in a fixed priority order and the first true one wins. For example, a
	 * status that reports both running and stopped maps to RUNNING. If no flag is set, the result
	 * is UNKNOWN.
	 */
	private static ExecutionContextState adaptStatus(final IExecutionStatus status)
	{
		ExecutionContextState result = ExecutionContextState.UNKNOWN;

		if(status.isRunning())
		{
			result = ExecutionContextState.RUNNING;
		}
		else if(status.isHeldInReset())
		{
			result = ExecutionContextState.HELD_IN_RESET;
		}
		else if(status.isPoweredDown())
		{
			result = ExecutionContextState.POWERED_DOWN;
		}
		else if(status.isStopped())
		{
			result = ExecutionContextState.STOPPED;
		}
		else if(status.isTerminated())
		{
			result = ExecutionContextState.TERMINATED;
		}

		return result;
	}
}
