package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Provides a basis for navigating a call stack frames.
 * <p>
 * Notes for implementers:
 * <ul>
 * <li>Must support operation such that multiple, simultaneously active {@link IStackFrame} instances can be generated and referenced using
 * different stack walkers concurrently without generating a recursive stack rewind operation.
 * </ul>
 *
 * @see IExecutionContext
 * @see IStackContext
 * @see IStackFrame
 */
public interface IStackWalker {
	/**
	 * Gets the top-level stack frame corresponding to the top entry in the call stack from the execution context`s program position.
	 * <p>
	 * Returns null if the specified <code>executionContext</code> is not the one to which the walker is attached.
	 *
	 * @param executionContext the target for which the top stack frame is requested
	 * @return the {@link IStackFrame} representing the top of the call stack or <code>null</code> if the stack is empty
	 * @throws DebugException
	 */
	public IStackFrame getTopStackFrame(@NonNull IExecutionContext executionContext) throws DebugException;

	/**
	 * Gets the next stack frame on the call stack.
	 * <p>
	 * Requests a caller stack frame provider to generate an {@link IStackFrame} instance for the activation record that preceded this one in the call
	 * stack.
	 * <p>
	 * This implies the stack walker must be in a suitable operational state.
	 *
	 * @param callerFrame the stack frame from which the next stack frame is generated.
	 * @return {@link IStackFrame} representing the next call stack entry or <code>null</code> if no such stack frame can be generated.
	 * @throws DebugException
	 */
	public IStackFrame nextStackFrame(@NonNull IStackFrame callerFrame) throws DebugException;

	/**
	 * Invalidates all outstanding stack attributes and states associated with the execution context.
	 * <br>
	 * The general model is as follows:
	 * <ul>
	 * <li>Only one stack walk can be open at a time for an execution context.
	 * <li>Once a call stack walk has been initiated (<code>next stack frame</code>), all stack-based data are invalidated.
	 * <li>Until a new stack walk is initiated, stack-based attributes remain valid whilst the target`s execution state remains unchanged.
	 * <li>Attributes based on a general call stack include concrete call frame registers and frame attributes.
	 * <li>If register attribute support is implemented, the call stack may be invalidated on demand to facilitate forward references.
	 * </ul>
	 *
	 * @throws DebugException
	 */
	void invalidateStack() throws DebugException;
}
