package com.belbelio.debug.core.interfaces.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Interface which allows the setting of runtime parameters.
 */
public interface IRuntimeParametersControl {

	/**
	 * Write a property for the supported repository.
	 *
	 * @param eci
	 *            which is specific to the execution-context
	 * @param key
	 *            property key
	 * @param value
	 *            value to set
	 * @throws DebugException
	 *             if something went wrong
	 * @throws PropertyException
	 *             if something went wrong
	 */
	void setProperty(IExecutionContext eci, PropertyKey<String> key, String value)
			throws DebugException, PropertyException;

	/**
	 * Retrieve a property from the runtime parameter repository.
	 *
	 * @param eci
	 *            which is specific to the execution-context
	 * @param key
	 *            property key
	 * @return the string
	 * @throws DebugException
	 *             if something went wrong
	 * @throws PropertyException
	 *             if something went wrong
	 */
	String getProperty(IExecutionContext eci, PropertyKey<String> key)
			throws DebugException, PropertyException;

	/**
	 * Determine if the given property exists.
	 *
	 * @param key
	 * @return true if the property exists
	 * @throws DebugException if something went wrong
	 * @throws PropertyException if something went wrong
	 */
	boolean contains(PropertyKey<String> key)
			throws DebugException, PropertyException;

}
