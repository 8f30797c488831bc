/*
 * Records each full-form read and each listener-taking write, in call order, before passing the
 * call on to DummyDemandTargetMemoryAccess, so tests can check which operations were issued.
 * Entries are added at the tail of the public readOps and writeOps deques and are never removed
 * here. Because logging happens before delegation, an operation that then fails is still logged.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Dummy memory access implementation that logs all read and write
 * operations.
 */
public class OpLoggingTestTargetMemoryAccess extends DummyDemandTargetMemoryAccess
{
    // Recent write/read ops ...
     public Deque<LoggedOp> writeOps = new ArrayDeque<LoggedOp>();
     public Deque<LoggedOp> readOps  = new ArrayDeque<LoggedOp>();

     @Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth,
	                         boolean useImageIfAvailable) throws DebugException
	{
	    // Reads carry no verify flag, so they are always logged with verified false.
	    readOps.addLast(new LoggedOp(address, size, accessWidth, false));
	    return super.readMemory(execContext, address, size, accessWidth, useImageIfAvailable);
	}

    @Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth,
	                             boolean verify, IWriteMemoryListener listener) throws DebugException
	{
	    // The logged size is data.length, and the verify flag is logged as passed in.
	    writeOps.addLast(new LoggedOp(address, data.length, accessWidth, verify));
	    super.writeMemory(execContext, address, data, accessWidth, verify, listener);
	}

}
