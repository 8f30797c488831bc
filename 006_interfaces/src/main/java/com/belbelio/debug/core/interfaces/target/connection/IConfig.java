package com.belbelio.debug.core.interfaces.target.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Ability to query and set connection-wide, or per-process, configuration.
 */
public interface IConfig {

	/**
	 * Gets the value of the given config item.
	 *
	 *  @param context the execution context that identifies the process to get the config value for. Use {@code null}
	 *  to get the value for the whole connection rather than for a particular process.
	 * @param configItem the config item to get.
	 * @return the config item value, or {@code null} if the config item is not set.
	 * @throws DebugException if an error occurs.
	 */
	String getConfig(IExecutionContext context, String configItem) throws DebugException;

	/**
	 * Sets the given config item.
	 *
	 * @param context the execution context that identifies the process to set the config value for. Use {@code null}
	 * to set the value for the whole connection rather than for a particular process.
	 * @param configItem the config item to set.
	 * @param value the config item value. Use {@code null} to reset the config item.
	 * @throws DebugException if an error occurs.
	 */
	void setConfig(IExecutionContext context, String configItem, String value) throws DebugException;
}
