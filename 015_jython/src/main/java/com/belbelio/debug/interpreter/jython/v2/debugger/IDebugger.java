package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.jython.interpreter.JythonInternalState;

import java.util.List;

/**
 * Scripting entry point: connection state, the available execution contexts and the one currently
 * selected.
 */
public interface IDebugger
{
	
	/**
	 * @return true if the connection to the debug engine is valid.
	 */
	public boolean isConnected() throws DebugException;
	
	
	/**
	 * For the current core, return the execution contexts that are available:
	 * bare metal, kernel threads, linux processes and user threads (well, the debug engine
	 * decides).
	 * @return A list of execution contexts which are available in the core which is currently
	 * active.
	 * @throws DebugException
	 */
	public List<IExecutionContext> getExecutionContexts() throws DebugException;
	
	
	/**
	 * @return The object implementing the IExecutionContext class which represent the execution
	 * context currently selected.
	 */
	public IExecutionContext getCurrentExecutionContext();
	
	/**
	 * Set the current execution context.
	 * @param executionContext The new context to apply.
	 * @throws DebugException Is thrown if there is a problem to get some information about the
	 * execution context that we are switching too.
	 */
	public void setCurrentExecutionContext(IExecutionContext executionContext) throws DebugException;
	
	/**
	 * Gives access to the interpreter's internal state and can throw DebugException like the other
	 * calls.
	 */
	public JythonInternalState getJythonInternalState() throws DebugException;
}
