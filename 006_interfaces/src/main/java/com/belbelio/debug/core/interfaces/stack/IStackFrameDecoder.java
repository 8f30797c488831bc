package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Unwinds one level: given the deepest known frame, returns its caller's frame, or null if
 * unknown. Selected per address range through StackFrameDecoderTableProperties.DECODER.
 */
public interface IStackFrameDecoder {
	/**
	 * Gets the previous stack frame in a stack trace.
	 * <p>
	 * Requests this stack frame decoder's help to determine the stack frame that is one level closer to main than the specified <code>stackFrame</code>.
	 *
	 * @param stackFrame the stack frame that is the current 'deepest' stack level
	 * @return the stack frame that corresponds to a call frame that preceded the one described by <code>stackFrame</code>. Returns <code>null</code> if
	 *         the previous stack frame is unknown.
	 *
	 * @throws DebugException
	 */
	public IStackFrame getFrame(IStackFrame stackFrame) throws DebugException;
}
