package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Provides an operating system-independent view of the stack frame associated with a particular activation record on the call stack.
 * <p>
 * Instances of {@link IStackFrame} are generated from an {@link IStackWalker}, providing a top-down view of stack activity. Each instance indicates
 * the location of the next activation record on the call stack (the caller of the frame) but this is initially unpopulated. It is only
 * constructed on request. For example:
 *
 * <code>
 * IStackFrame frame = null;
 * if(<i>target provides an active stack walker</i>)
 * {
 *         IStackWalker stackWalker = context.getStackWalker();
 *         frame = stackWalker.getTopStackFrame(executionContext);
 * }
 * IStackFrame nextFrame = (frame != null) ? frame.getPreviousStackFrame() : null;
 * </code>
 * <p>
 * As well as returning a reference to the previous stack frame object, in cases where it exists, {@link IStackFrame#getPreviousStackFrame()} ensures
 * that the new frame has been correctly initialised. This may require it to access the execution context`s stack context and essentially initiates
 * a stack unwind.
 * <p>
 * The validity of the {@link IStackFrame} interface depends on the state of the {@link IStackWalker}. If the stack is rewound, execution is allowed
 * to continue or stepped, the {@link IStackWalker} and all associated {@link IStackFrame} objects must be invalidated.
 * </p>
 * <p>
 * <b> This specification is not thread-safe. </b> The client must exclude any simultaneous non-thread-safe access to {@link IStackFrame} and
 * {@link IStackWalker} objects.
 * </p>
 *
 *
 * @see IExecutionContext
 */
public interface IStackFrame {
	/**
	 * Gets the current program address, or program location associated with this stack frame.
	 * <br>
	 * In the case of the top <i>level</i> stack frame, this is the current PC address for the thread to which the stack frame applies.
	 *
	 * @return the current program address or <code>null</code> if the frame has been invalidated.
	 *
	 * @throws DebugException
	 */
	public IAddress getProgramAddress() throws DebugException;

	/**
	 * Gets the call frame address associated with this stack frame; the meaning of this address is ABI-specific. For some ABIs this is simply the stack
	 * pointer value of the previous stack frame. For other ABIs the call frame address is the stack pointer value at the entry of the current function,
	 * effectively the same as the last known stack pointer value.
	 * <br>
	 * In the case of the top <i>level</i> stack frame, this is usually the current SP address for the thread to which the stack frame applies.
	 *
	 * @return the call frame address or <code>null</code> if the frame has been invalidated.
	 *
	 * @throws DebugException
	 */
	public IAddress getCallFrameAddress() throws DebugException;

	/**
	 * Finds the requested register in this stack frame.
	 *
	 * @param registerName the name of the register to find
	 * @return the {@link IStackRegister} corresponding to <code>registerName</code>, <code>null</code> if no such register exists.
	 *
	 * @throws DebugException
	 */
	public IStackRegister findRegister(IRegisterName registerName) throws DebugException;

	/**
	 * Called to notify the stack frame that it is no longer valid. The stack frame may release any resources associated with it or its
	 * {@link IExecutionContext}.
	 */
	public void invalidate();

	/**
	 * Gets the symbol context that is associated with this stack frame.
	 * <p>
	 * This can be used to resolve all symbolic information about the stack frame, including its program address and call frame address. The symbol
	 * context may be an image context or an operating system context depending on the stack frame provider.
	 * <p>
	 * The execution context related to the stack frame is available from {@link ISymbolContext#getExecutionContext()}
	 *
	 * @return the symbol context, <code>null</code> if the frame has been invalidated.
	 */
	public ISymbolContext getSymbolContext();

	/**
	 * The execution context to which this stack frame applies. This is always available from the frames symbol context.
	 * <p>
	 * This is a shorthand for <code>getSymbolContext().getExecutionContext()</code>
	 *
	 * @return the stack frame`s execution context.
	 *
	 * @throws DebugException
	 * @see ISymbolContext#getExecutionContext()
	 */
	public IExecutionContext getExecutionContext() throws DebugException;

	/**
	 * Returns a {@link IStackFrame} instance for the previous stack frame.
	 * <br>
	 * Requests a caller stack frame provider to generate an {@link IStackFrame} instance for the activation record that preceded this one on the call
	 * stack.
	 *
	 * @return {@link IStackFrame} representing the previous call stack entry or <code>null</code> if no such stack frame can be generated.
	 * @throws DebugException
	 */
	public IStackFrame getPreviousStackFrame() throws DebugException;

	/**
	 * Gets the stack unwinding rules associated with the stack frame;
	 *
	 * @return the stack frame`s register rules
	 */
	public IStackFrameRegisterRules getStackFrameRegisterRules();
}
