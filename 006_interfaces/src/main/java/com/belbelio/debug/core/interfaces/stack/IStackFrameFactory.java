package com.belbelio.debug.core.interfaces.stack;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * Interface to be implemented by services that create IStackFrames
 */
public interface IStackFrameFactory {
	/**
	 * Creates a new stack frame register rules object
	 *
	 * @return the new stack frame register rules
	 * @throws DebugException
	 */
	public IStackFrameRegisterRules createStackFrameRegisterMap() throws DebugException;

	/**
	 * Creates a new {@link IStackFrame}
	 *
	 * @param calleeFrame the frame that called this frame.
	 * @param callerRegisterRules the rules for this frame
	 *
	 * @return the new stack frame
	 * @throws DebugException
	 */
	public IStackFrame createStackFrame(IStackFrame calleeFrame, IStackFrameRegisterRules callerRegisterRules) throws DebugException;
}
