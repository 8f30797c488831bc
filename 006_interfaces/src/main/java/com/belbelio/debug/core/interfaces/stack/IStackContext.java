package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Provides access to debug target-specific stack services.
 * <p>
 * Provides a collection of services for reconstructing call stack information for an execution context and creating instances of {@link IStackFrame}
 * s for an image context.
 * <p>
 * <b>Note</b>: this is an optional interface that should be implemented for debug targets for which stack information is available and an
 * {@link IStackWalker} implemented
 *
 */
public interface IStackContext {
	/**
	 * Gets the global memory area table for stack frame decoders.
	 *
	 * @return the memory area table identifying stack frame decoders by address range.
	 */
	public IMemoryAreaTable<StackFrameDecoderTableProperties> getStackFrameDecoderTable();

	/**
	 * Creates a new instance of the call stack walker for this target.
	 *
	 * @return the new {@link IStackWalker} instance, <code>null</code> if no stack is available or can be unwound.
	 * @throws DebugException
	 */
	public IStackWalker getStackWalker() throws DebugException;

	/**
	 * Gets the top-level stack frame for the specified execution context.
	 *
	 * @param supportContext the debug target for which a stack frame object is required
	 * @return the {@link IStackFrame} representing the top-level (most recent) stack frame in the call stack, <code>null</code> if the thread has no
	 *         stack frames.
	 * @throws DebugException
	 */
	public IStackFrame getTopLevelStackFrame(@NonNull IExecutionContext supportContext) throws DebugException;

	/**
	 * Gets the top of the execution context`s program stack.
	 *
	 * @param supportContext the execution context
	 * @return the top of the thread`s main program stack, <code>null</code> if no such limit can be determined
	 * @throws DebugException
	 */
	public IAddress getTopOfStackAddress(@NonNull IExecutionContext supportContext) throws DebugException;

	/**
	 * Gets the top of the execution context`s kernel stack.
	 *
	 * @param supportContext the execution context
	 * @return the top of the thread`s kernel program stack, <code>null</code> if no such limit can be determined
	 * @throws DebugException
	 */
	public IAddress getKernelTopOfStackAddress(@NonNull IExecutionContext supportContext) throws DebugException;

	/**
	 * Tests whether the given program position is a valid return address for the specified stack frame.
	 * <p>
	 * This is used to synchronize source steps in recursive functions.
	 * <p>
	 * This is usually the next instruction after a call instruction.
	 *
	 * @param programPosition the location of the test a return address for a stack frame described by <code>stackFrame</code>
	 * @param stackFrame the frame for which <code>programPositition</code> is a potential return address
	 * @return <code>true</code> if <code>programPosition</code> is a return address for <code>stackFrame</code>.
	 * @throws DebugException
	 */
	public boolean returnedToStackFrame(IStackFrame programPosition, IStackFrame stackFrame) throws DebugException;
}
