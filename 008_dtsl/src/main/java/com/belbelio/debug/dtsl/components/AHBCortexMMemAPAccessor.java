/*
 * Deprecated AHB-AP memory accessor that adds nothing to AHBMemAPAccessor and only forwards its
 * constructor arguments.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * Memory accessor for Cortex-M AHB-AP targets.
 */
@Deprecated
public class AHBCortexMMemAPAccessor extends AHBMemAPAccessor {
	public AHBCortexMMemAPAccessor(String prefix, AHBAP dev, String description) throws DTSLException {
		super(prefix, dev, description);
	}
}
