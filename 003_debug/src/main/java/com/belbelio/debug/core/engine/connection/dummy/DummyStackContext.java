package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.memory.MemoryMap;
import com.belbelio.debug.core.engine.stack.StackWalker;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.stack.IStackContext;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.stack.StackFrameDecoderTableProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class DummyStackContext implements IStackContext {
	
	private DummyConnection connection;
	private IMemoryAreaTable<StackFrameDecoderTableProperties> decoderTable;

	public DummyStackContext(DummyConnection connection) {
		this.connection = connection;
		// Each context owns one table, which starts empty. Entries added through
		// getStackFrameDecoderTable stay for the life of this context.
		decoderTable = new MemoryMap<StackFrameDecoderTableProperties>();
	}

	/**
	 * Generate a stack walker to determine the stack frames on the call stack
	 */
	@Override
	public IStackWalker getStackWalker() throws DebugException {
		// A new walker is built on every call, so no walker state carries over between calls.
		return new StackWalker(connection);
	}

	@Override
	public IMemoryAreaTable<StackFrameDecoderTableProperties> getStackFrameDecoderTable() {
		return decoderTable;
	}
	
	@Override
	public IStackFrame getTopLevelStackFrame(IExecutionContext execContext) throws DebugException {
		// Delegates to the connection's symbol context for this execution context, which builds
		// the top frame.
		return connection.getSymbolContext(execContext).getStackFrame();
	}

	@Override
	public IAddress getTopOfStackAddress(IExecutionContext execContext) throws DebugException {
		return connection.getTargetAbstraction().getTopOfStackAddress(execContext);
	}
	
	/**
	 * Get the address of the top of the kernel stack.  Used for examining returning from kernel
	 * to user space functionality. A null return can be expected for targets without kernel
	 * stack support.
	 * 
	 * @param execContext
	 * @return Top of kernel stack address if found, null otherwise.
	 * 
	 * @throws DebugException - Unable to locate the top of kernel stack address.
	 */
    public IAddress getKernelTopOfStackAddress(IExecutionContext execContext) throws DebugException
    {
        // The dummy has no SVC stack pointer: its one stack is the kernel's.
        return getTopOfStackAddress(execContext);
    }
    
    @Override
    public boolean returnedToStackFrame(IStackFrame stackFrame, IStackFrame lastStackFrame) throws DebugException {
        // The decision is left entirely to the target abstraction.
        return connection.getTargetAbstraction().returnedToStackFrame(stackFrame, lastStackFrame);
    }

}
