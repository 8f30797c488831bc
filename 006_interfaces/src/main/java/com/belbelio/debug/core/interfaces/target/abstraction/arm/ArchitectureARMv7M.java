/*
 * Describes ARMv7-M with THM_ISAv5 as its only feature, so getARMIsa over that list gives 0 and
 * getThumbIsa gives 5.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Architecture model for ARMv7-M
 */
public class ArchitectureARMv7M extends AbstractARMArchitecture {

	ArchitectureARMv7M() {
		super("/architecture/arm/armv7m", Messages.ARMV7M, ArchitectureFeatures.THM_ISAv5);
	}

	@Override
	public String toString() {
		return Messages.ARMV7M.getEnglishValue();
	}

}
