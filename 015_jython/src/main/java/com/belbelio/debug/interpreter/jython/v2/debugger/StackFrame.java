package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;

/**
 * This is the substitute for "dbg.StackFrame" which provides the python script
 * programmer with a friendly interface to the internal layer
 * IStackFrame.
 * 
 */
public class StackFrame extends PerExecutionContext implements IStackFrame {
	
	com.belbelio.debug.core.interfaces.stack.IStackFrame stackFrame;

	/**
	 * Constructor called by Entrypoint 
	 * @param ec The parent execution context
	 * @throws DebugException
	 * @throws FeatureNotSupportedException 
	 */
	StackFrame(ExecutionContext ec) throws FeatureNotSupportedException, DebugException
	{
		super(ec);
		// The entry-point constructor always starts at the top-level frame of the context; deeper
		// frames are reached only through next().
		stackFrame = getConnection().getStackContext().getTopLevelStackFrame(executionContext);
	}
	
	/**
	 * General constructor
	 * @param ec The parent execution context
	 * @param sf The underlying stack frame
	 */
	StackFrame(ExecutionContext ec, com.belbelio.debug.core.interfaces.stack.IStackFrame sf)
	{
		super(ec);
		stackFrame = sf;
	}

	/**
	 * create static method to allow EntryPoint creation 
	 * @param ec
	 * @return
	 * @throws FeatureNotSupportedException 
	 * @throws DebugException 
	 */
	static IStackFrame create(ExecutionContext ec) throws FeatureNotSupportedException, DebugException
	{
		return new StackFrame(ec);
	}

	/**
	 * create static method to allow IStackFrame creation 
	 * @param ec
	 * @param stackFrame
	 * @return
	 * @throws DebugException
	 * @throws FeatureNotSupportedException 
	 */
	static IStackFrame create(ExecutionContext ec, com.belbelio.debug.core.interfaces.stack.IStackFrame stackFrame) throws FeatureNotSupportedException, DebugException
	{
		return new StackFrame(ec, stackFrame);
	}

	@Override
	public Address getProgramAddress() throws DebugException {
		return new Address(stackFrame.getProgramAddress());
	}

	@Override
	public IRegisterService getRegisterService() {
		// A new service bound to this frame is created on every call rather than cached.
		return RegisterService.create(this);
	}

	@Override
	public IVariableService getVariableService() 
	{
		return VariableService.create(this);
	}

	@Override
	public IStackFrame next() throws DebugException {
		// Walks outward one frame at a time from the wrapped frame.
		IStackWalker walker = getConnection().getStackContext().getStackWalker();
		com.belbelio.debug.core.interfaces.stack.IStackFrame nextStackFrame = walker.nextStackFrame(stackFrame);
		// At the outermost frame the walker gives null, which reaches the script as None.
		if (nextStackFrame == null)
			return null;
		// The caller's frame keeps this frame's execution context.
		return create(getExecutionContext(), nextStackFrame);
	}



}
