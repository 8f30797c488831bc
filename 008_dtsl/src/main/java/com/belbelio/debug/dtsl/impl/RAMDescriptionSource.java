package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * Provides RAM descriptions for different hierarchy levels.
 */
public interface RAMDescriptionSource {

	/**
	 * Get a RAM description for a given level.
	 * @param id ID value for the RAM level
	 * @return Matching description.
	 */
	public RAMDescription getRamDescription(int id) throws DTSLException;
	
}
