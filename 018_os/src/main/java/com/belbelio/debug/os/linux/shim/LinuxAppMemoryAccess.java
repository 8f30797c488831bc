/*
 * Puts the base class terminated-context check in front of every memory read, write and fill. It
 * then passes the call with identical arguments to the wrapped memory access and returns its bytes
 * unchanged. The shim builds it in connect from the child connection's memory access and hands it
 * out from getMemoryAccess.
 */
package com.belbelio.debug.os.linux.shim;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class LinuxAppMemoryAccess extends BaseLinuxAppSupport implements ITargetMemoryAccess
{
	/**
	 * The child connection's memory access as captured at connect time; because the field is
	 * final, a later change on the child side is not picked up.
	 */
	private final ITargetMemoryAccess targetMemoryAccess;
	
	public LinuxAppMemoryAccess(LinuxApplicationTargetAccessShim shim, ITargetMemoryAccess targetMemoryAccess)
	{
		super(shim);
		this.targetMemoryAccess = targetMemoryAccess;
	}

	@Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth,
		boolean useImageIfAvailable) throws DebugException, MemoryException
	{
		// A terminated context raises DebugException with the application-exited message before
		// the target is touched, even though this overload also declares MemoryException.
		checkExecContext(execContext);
		return targetMemoryAccess.readMemory(execContext, address, size, accessWidth, useImageIfAvailable);
	}

	@Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address, int size) throws DebugException
	{
		checkExecContext(execContext);
		return targetMemoryAccess.readMemory(execContext, address, size);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth,
		boolean verify) throws DebugException
	{
		checkExecContext(execContext);
		targetMemoryAccess.writeMemory(execContext, address, data, accessWidth, verify);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, boolean verify)
		throws DebugException
	{
		checkExecContext(execContext);
		targetMemoryAccess.writeMemory(execContext, address, data, verify);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth,
		boolean verify, IWriteMemoryListener mwl) throws DebugException
	{
		checkExecContext(execContext);
		// When the check fails, the listener mwl is never handed to the wrapped access, so it gets
		// no callbacks for this write.
		targetMemoryAccess.writeMemory(execContext, address, data, accessWidth, verify, mwl);
	}

	@Override
	public void fillMemory(IExecutionContext execContext, IAddress address, long pattern, int iterations,
		int patternWidth, boolean verify, IWriteMemoryListener mwl) throws DebugException, MemoryException
	{
		checkExecContext(execContext);
		// The pattern, iterations and patternWidth arguments go through untouched, because this
		// wrapper does no range checking of its own.
		targetMemoryAccess.fillMemory(execContext, address, pattern, iterations, patternWidth, verify, mwl);
	}
}
