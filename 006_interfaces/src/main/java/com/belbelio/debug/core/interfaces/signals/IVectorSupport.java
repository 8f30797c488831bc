package com.belbelio.debug.core.interfaces.signals;

import java.util.List;

/**
 * Optional interface that can be implemented to provide information about available CPU vectors to a debug engine.
 *
 */
public interface IVectorSupport {
	/**
	 * @return a list of vectors available for setting exceptions on
	 */
	List<IVectorInformation> listAvailableVectors();
}
