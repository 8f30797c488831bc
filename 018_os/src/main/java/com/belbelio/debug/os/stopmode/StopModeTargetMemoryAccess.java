/*
 * Wraps a target memory access so that reads, writes and fills addressed to a stop-mode thread
 * reach the wrapped access with the context that backs that thread. Each of the six operations
 * maps its context through getUnderlyingContext and passes the other arguments unchanged. Bytes,
 * results and exceptions come back from the wrapped access as they are.
 */
package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.UnsupportHandledMemoryOperation;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

public class StopModeTargetMemoryAccess implements ITargetMemoryAccess {

	/**
	 * When StopModeTargetAccessShim builds this class, this is the child connection's memory
	 * access, used when the operating system supplies no memory access of its own.
	 */
	private final ITargetMemoryAccess wrapped;

	public StopModeTargetMemoryAccess(ITargetMemoryAccess wrapped) {
		this.wrapped = wrapped;

	}

	@Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address,
			int size, int accessWidth, boolean useImageIfAvailable)
			throws DebugException, MemoryException {
		// Addresses, sizes and access widths are not translated; only the context changes, so a
		// stop-mode thread sees memory as its backing context does.
		IExecutionContext underlying = getUnderlyingContext(execContext);
		return wrapped.readMemory(underlying, address, size, accessWidth, useImageIfAvailable);
	}

	@Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address,
			int size) throws DebugException, MemoryException,
			UnsupportHandledMemoryOperation {
		IExecutionContext underlying = getUnderlyingContext(execContext);
		return wrapped.readMemory(underlying, address, size);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address,
			byte[] data, int accessWidth, boolean verify)
			throws DebugException, MemoryException {
		IExecutionContext underlying = getUnderlyingContext(execContext);
		wrapped.writeMemory(underlying, address, data, accessWidth, verify);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address,
			byte[] data, boolean verify) throws DebugException, MemoryException {
		IExecutionContext underlying = getUnderlyingContext(execContext);
		wrapped.writeMemory(underlying, address, data, verify);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address,
			byte[] data, int accessWidth, boolean verify,
			IWriteMemoryListener mwl) throws DebugException, MemoryException {
		IExecutionContext underlying = getUnderlyingContext(execContext);
		wrapped.writeMemory(underlying, address, data, accessWidth, verify, mwl);
	}

	/**
	 * Fill goes through the same context mapping as the writes, with pattern, iteration count,
	 * width, verify flag and listener passed through unchanged.
	 */
	@Override
	public void fillMemory(IExecutionContext execContext, IAddress address,
			long pattern, int iterations, int patternWidth, boolean verify,
			IWriteMemoryListener mwl) throws DebugException, MemoryException,
			FeatureNotSupportedException, OperationCancelledException {
		IExecutionContext underlying = getUnderlyingContext(execContext);
		wrapped.fillMemory(underlying, address, pattern, iterations, patternWidth, verify, mwl);
	}
	
	/**
	 * A context flagged as stop-mode yields its underlying context if it has one, and its creating
	 * context otherwise. A context without the flag, or with the flag set to false, is returned as
	 * is. This is the same rule that stop in the execution control and the byte order query in the
	 * memory context apply.
	 */
	private IExecutionContext getUnderlyingContext(IExecutionContext execContext) throws DebugException
	{
		ExecutionContextProperties props = execContext.getContextProperties();
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT) && props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT))
		{
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
		  	{
		  		return props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
		  	}
			else
			{
				return props.getProperty(StopModeThread.CREATING_EXEC_CONTEXT);
			}
		}
		return execContext;
	}

}
