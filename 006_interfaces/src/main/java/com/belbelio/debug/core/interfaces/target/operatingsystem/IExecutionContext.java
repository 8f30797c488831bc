package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;

/**
 * The execution context (an operating system's representation of a processing
 * entity, e.g. process, thread, etc.)
 */
public interface IExecutionContext extends Comparable<IExecutionContext> {

	/**
	 * @return An identifier for this execution context, as defined by the
	 *         underlying operating system
	 */
	long getIdentifier();

	/**
	 * @return An identifier for this execution context as defined by the
	 *         debugger
	 * @throws DebugException
	 */
    int getDebuggerIdentifier() throws DebugException;

	/**
	 * @return The name associated with this execution context
	 */
	String getName();

	/**
	 * Get static properties related to this execution context. The properties
	 * returned must be immutable and therefore it is appropriate for the
	 * caller to cache these values.
	 * 
	 * @return The properties for this execution context.
	 */
	public ExecutionContextProperties getContextProperties();

	/**
	 * @return The kind of execution context
	 */
	ExecutionContextKind getKind();

	/**
     * Indicates if this execution context is active, which by default is true
     * @return  <code>true</code> is active, <code>false</code> is disabled
	 * @throws DebugException
	 * @throws PropertyException
     */
    boolean isActiveContext() throws PropertyException, DebugException;
}
