package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * AHB-AP used with Cortex-M devices; it adds nothing to {@link AHBAP}.
 */
public class CortexM_AHBAP extends AHBAP {
	
	/**
	 * Passes every argument to AHBAP unchanged.
	 */
	public CortexM_AHBAP(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
	}

}
