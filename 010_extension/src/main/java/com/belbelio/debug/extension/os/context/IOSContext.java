package com.belbelio.debug.extension.os.context;

import java.util.Map;

/**
 * Interface which provides the information about a specific OS context
 */
public interface IOSContext {

	/**
	 * Return a numeric identifier for this context
	 *
	 * @return This context's ID
	 */
	long getId();

	/**
	 * Return a human-readable name for this context
	 *
	 * @return This context's name
	 */
	String getName();

	/**
	 * Return a human-readable state for this context
	 *
	 * @return This context's state
	 */
	String getState();

	/**
	 * Return additional information associated with this context in the OS descriptor.
	 *
	 * @return This context's additional data
	 */
	Map<String, Object> getAdditionalData();

}
