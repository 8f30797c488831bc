package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * This interface represents an execution context within the Jython interpreter
 * handling service context: it can apply commands to the context requested such
 * as read registers if it is a core or a thread, read the memory if possible...
 */
public interface IExecutionContext
{
	/**
	 * The possible types of execution context. Core means whole bare metal core,
	 * kernel thread means an os kernel thread running on a core, user thread is a
	 * thread inside a process inside a user space. An "unknown" type is possible.
	 */
	public enum ExecutionContextKind
	{
		/**
		 * Kinds a context can report. UNKNOWN stands for any context that fits none of the others.
		 */
		CORE, KERNEL_THREAD, USER_PROCESS, USER_THREAD, UNKNOWN
	}
	
	/**
	 * Run state of a context. Note that getState returns a String, not this enum.
	 */
	public enum ExecutionState
	{
		/**
		 * UNKNOWN covers a state that is none of stopped, running or terminated.
		 */
		STOPPED, RUNNING, TERMINATED, UNKNOWN
	}
	
	
	/**
	 * Get (synchronously) the ID of the execution context to be sure that we
	 * are sending a command from a job to this execution context.
	 * 
	 * @return The identifier of the execution context in the engine level and
	 *         if you switch between processes it may change. Don't keep it,
	 *         create the jython object associated instead.
	 * @throws DebugException
	 */
	public String getIdentifier() throws DebugException;
	
	
	/**
	 * @return get the name of the execution context in order to display it in a
	 *         combo box for instance.
	 */
	public String getName();
	
	
	/**
	 * @return The kind of this execution context: core, kernel thread, user
	 *         thread, user process or unknown.
	 */
	public ExecutionContextKind getKind();
	
	
	/**
	 * @return True if the current execution context is the one used by default
	 *         by the platform (or kind of), typically the execution context of
	 *         the core. False if this execution context is a Linux process, a
	 *         kernel thread...
	 */
	public boolean isScheduledContext() throws DebugException;

	
	/**
	 * Run a DS command inside this execution context, eg: select the execution
	 * context, run the method to get the answer and get the answer. Don't use
	 * this if the execution context is not selected since there is no way to
	 * force the selection for now.
	 * 
	 * @param dsCommand
	 *            The DS command to sent to the engine.
	 * @return The result of the command.
	 * 
	 * @throws DebugException
	 *             Possible not connected, possible engine problem...
	 */
	@RunOutsideTheEngineThread
	public String executeDSCommand(String dsCommand) throws DebugException;
	
	
	/**
	 * @return The register service to access the registers of the current
	 *         execution context.
	 */
	public IRegisterService getRegisterService() throws DebugException;
	
	
	/**
	 * @return Get the jython stack frames object to access the data.
	 */
	public IStackFrames getStackFrames() throws DebugException;


	/** 
	 * @return the top-level stack frame 
	 */
	public IStackFrame getTopLevelStackFrame() throws DebugException;
	
	
	/**
	 * @return Get the memory service to access the memory of the current context.
	 */
	public IMemoryService getMemoryService() throws DebugException;
	
	
	/**
	 * @return The service to get information about the disassembly.
	 */
	public IDisassembleService getDisassembleService() throws DebugException;
	
	
	/**
	 * @return The service to access the image/symbols of this context.
	 */
	public IImageService getImageService() throws DebugException;
	
	
	/**
	 * @return Get the jython execution service to have commands to execute an
	 *         execution context like stepInstruction, stepLine...
	 */
	public IExecutionService getExecutionService() throws DebugException;
	
	
	/**
	 * @return Service to set the breakpoints in the execution context.
	 */
	public IBreakpointService getBreakpointService() throws DebugException;
	
	
	/**
	 * @return Service to change the way the debugger handle the signals.
	 */
	public ISignalService getSignalService() throws DebugException;

	
	/**
	 * @return Give the state of this
	 */
	public String getState();
	
	
	/**
	 * @return Get the service to access the global and local variables in an
	 *         execution context.
	 */
	public IVariableService getVariableService() throws DebugException;
	
	
	/**
	 * @return Get the service to access source related data such as the source date path.
	 */
	public ISourceService getSourceService() throws DebugException;
	
	
	/**
	 * @return Get the flash service to load the file...
	 */
	public IFlashService getFlashService() throws DebugException;
	
	
	/**
	 * Service for address translation and MMU control in this context.
	 */
	public IMMUService getMMUService() throws DebugException;
	
	
	/**
	 * Service for OS awareness settings, log capture and the loaded OS modules.
	 */
	public IOSService getOSService() throws DebugException;
	
	
	/**
	 * @return The core's ExecutionContext. 
	 */
	public com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext getCoreExecutionContext();

	
	/**
	 * Set the current stack frame used by jython so that jython can be 
	 * used to get information 
	 */
	public void setCurrentStackFrame(IStackFrame stackFrame) throws DebugException;
	
	/**
	 * Get the current stack frame 
	 * @throws DebugException 
	 */
	public IStackFrame getCurrentStackFrame() throws DebugException;
	
	/**
	 * Reset the current stack frame 
	 * @throws DebugException 
	 */
	public void resetCurrentStackFrame() throws DebugException;
}
