/*
 * Describes ARMv7-R with the features ARM_ISAv7, THM_ISAv5 and E. Over that list, getARMIsa gives
 * 7, getThumbIsa gives 5 and getVFPVersion gives 0.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Architecture model for ARMv7-R
 */
public class ArchitectureARMv7R extends AbstractARMArchitecture {

	ArchitectureARMv7R() {
		super("/architecture/arm/armv7r", Messages.ARMV7R, ArchitectureFeatures.ARM_ISAv7, ArchitectureFeatures.THM_ISAv5, ArchitectureFeatures.E);
	}

	@Override
	public String toString() {
		return Messages.ARMV7R.getEnglishValue();
	}

}
