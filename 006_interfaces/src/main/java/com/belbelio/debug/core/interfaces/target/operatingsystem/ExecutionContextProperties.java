package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;

/**
 * Standard named properties for use with {@link IExecutionContext}
 */
public class ExecutionContextProperties extends SimpleProperties {

	/**
	 * Identifier for the sub-level debugger that controls the execution context
	 */
	public static final PropertyKey<Integer> SUB_IDENTIFIER = 
		new PropertyKey<Integer>("SUB_IDENTIFIER");
	
	/**
	 * Identifier for the parent OS execution context
	 */
	public static final PropertyKey<Long> PARENT_IDENTIFIER =
		new PropertyKey<Long>("parent-indentifier");
	
	/**
	 * Current state of the OS execution context
	 */
	public static final PropertyKey<IOSExecutionContextState> OS_EXEC_CONTEXT_STATE =
		new PropertyKey<IOSExecutionContextState>("os-exec-context-state");

	/**
	 * Identifier for this execution context that is pre-allocated by the 
	 * debugger engine that can be used when managing simulator resources 
	 * during performance tuning sessions
	 */
	public static final PropertyKey<Integer> DEBUGGER_IDENTIFIER =
		new PropertyKey<Integer>("DEBUGGER_IDENTIFIER");

	/**
	 * Identifier for this execution context when an external system 
	 * is used to collect runtime data and extract trace information, such 
	 * as CoreSight(tm)
	 */
	public static final PropertyKey<String> TRACE_IDENTIFIER =
		new PropertyKey<String>("trace-indentifier");
	
	/**
	 * The identifier of the thread group that is considered to enclose all items
	 * associated to the operating system model as a whole, that is typically the
	 * last item in the thread group list
	 */
	public static final PropertyKey<Long> THREAD_GROUP_IDENTIFIER =
		new PropertyKey<Long>("thread-group-identifier");
	
	/**
	 * @return <code>true</code> 	if the receiver has a parent identifier
	 * 			value set, <code>false</code> if it does not
	 */
	public boolean hasParentIdentifier(){
		// The has* checks only test whether a value is present, so callers can branch on absence
		// without reading the value first.
		return contains(PARENT_IDENTIFIER);
	}
	
	/**
	 * @return <code>true</code> 	if the receiver has a
	 * 			{@link #THREAD_GROUP_IDENTIFIER} value set, <code>false</code> if it
	 * 			does not
	 */
	public boolean hasThreadGroupIdentifier(){
		return contains(THREAD_GROUP_IDENTIFIER);
	}
	
	/**
	 * @return <code>true</code> 	if the receiver has a state value
	 * 			set, <code>false</code> if it does not
	 */
	public boolean hasOsExecContextState(){
		return contains(OS_EXEC_CONTEXT_STATE);
	}

	/**
	 * @return <code>true</code> 	if the receiver has a trace identifier
	 * 			value set, <code>false</code> if it does not
	 */
	public boolean hasTraceIdentifier() {
	    return contains(TRACE_IDENTIFIER);
	}

	/**
	 * @return <code>true</code> 	if the receiver has a debugger identifier
	 * 			value set, <code>false</code> if it does not
	 */
	public boolean hasDebuggerIdentifier() {
	    return contains(DEBUGGER_IDENTIFIER);
	}

	/**
	 * @return The parent execution context identifier as provided by the
	 * 			underlying operating system			 
	 * @throws PropertyException
	 */
	public long getParentIdentifier() throws PropertyException, DebugException{
		// getProperty's Long is unboxed to a primitive long here, so this getter can never hand
		// back null. A null stored value fails at the unboxing instead.
		return getProperty(PARENT_IDENTIFIER);
	}
	
	/**
	 * @return the associated state for this execution context
	 * @throws PropertyException
	 */
	public IOSExecutionContextState getOsExecContextState() throws PropertyException, DebugException{
		return getProperty(OS_EXEC_CONTEXT_STATE);
	}

	/**
	 * Obtain a trace identifier for use with an external system (like CoreSight)
	 * @return A string to identify this execution context in an external trace.
	 */
	public String getTraceIdentifier() throws PropertyException, DebugException {
	    return getProperty(TRACE_IDENTIFIER);
	}

	/**
	 * Obtain a debugger-specific identifier for use when accessing functions that
	 * alter the simulator state.
	 * @return An integer identifying this execution context within the debugger.
	 */
	public Integer getDebuggerIdentifier() throws PropertyException, DebugException {
	    // Returned boxed. AbstractExecutionContext.getDebuggerIdentifier unboxes it to int, where
	    // a null value would throw NullPointerException.
	    return getProperty(DEBUGGER_IDENTIFIER);
	}

	/**
	 * @return the execution context identifier of the thread group
	 * 			associated to the operating system model as a whole
	 * @throws PropertyException
	 */
	public Long getThreadGroupIdentifier() throws PropertyException,
			DebugException {
		// Unlike getParentIdentifier, this returns a boxed Long, so a null value passes straight
		// through to the caller.
		return getProperty(THREAD_GROUP_IDENTIFIER);
	}
	
	
	/**
	 * Set the parent execution context identifier as provided by the
	 * underlying operating system
	 * @param value
	 * @throws PropertyException 
	 */
	public void setParentIdentifier(long value) throws PropertyException{
		// Primitive arguments are autoboxed, so the parent, debugger and thread group setters can
		// never store null.
		setProperty(PARENT_IDENTIFIER, value);
	}

	/**
	 * Set the execution context state
	 * @param value		associated {@link IOSExecutionContextState}
	 * @throws PropertyException 
	 */
	public void setOsExecContextState(IOSExecutionContextState value) throws PropertyException{
		setProperty(OS_EXEC_CONTEXT_STATE, value);
	}

	/**
	 * Set the trace identifier for use by an external system (like CoreSight)
	 * @param newTraceID A string used to identify this execution context.
	 * @throws PropertyException
	 */
	public void setTraceIdentifier(String newTraceID) throws PropertyException{
		// Unlike the primitive setters, this passes a null trace identifier to setProperty as is.
		setProperty(TRACE_IDENTIFIER, newTraceID);
	}

	/**
	 * Set the identifier allocated to an execution context by the debugger
	 * engine itself.
	 * @param newDebugID
	 * @throws PropertyException
	 */
	public void setDebuggerIdentifier(int newDebugID) throws PropertyException{
		// The int is stored boxed under DEBUGGER_IDENTIFIER and read back as Integer by
		// getDebuggerIdentifier.
		setProperty(DEBUGGER_IDENTIFIER, newDebugID);
	}

	/**
	 * @param value 	the execution context identifier of the
	 * 					thread group associated to the operating
	 * 					system as a whole
	 * @throws PropertyException
	 */
	public void setThreadGroupIdentifier(long value) throws PropertyException {
		setProperty(THREAD_GROUP_IDENTIFIER, value);
	}

}
