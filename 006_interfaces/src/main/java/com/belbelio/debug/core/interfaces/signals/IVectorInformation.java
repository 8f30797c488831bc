package com.belbelio.debug.core.interfaces.signals;

import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.text.IMessage;

/**
 * Provides access to information about CPU vectors that can be used similarly to signals.
 */
public interface IVectorInformation {
	/**
	 * @return the vector's name e.g. IRQ
	 */
	String getName();

	/**
	 * @return the name that the target gives the vector catch
	 */
	String getVectorName();

	/**
	 * @return a description of the vector suitable for displaying to the user
	 */
	IMessage getDescription();

	/**
	 * @return a property key for the particular vector's break condition
	 */
	PropertyKey<Object> getBreakpointCondition();

	/**
	 * @return a signal printer for the vector
	 */
	ISignalPrinter getSignalPrinter();

	/**
	 * @return the vector's stop mode (if this is configurable)
	 */
	PropertyKey<Boolean> getInitialStopState();
}
