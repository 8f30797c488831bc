/*
 * Describes ARMv7AV as an ARM architecture with a resource path, message and feature list. Passed
 * to ArchitectureFeatures.getARMIsa, getThumbIsa and getVFPVersion, that list gives 7, 5 and 3.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Architecture model for ARMv7AV
 */
public class ArchitectureARMv7AV extends AbstractARMArchitecture {

	ArchitectureARMv7AV() {
		super("/architecture/arm/armv7av", Messages.ARMV7AV, ArchitectureFeatures.ARM_ISAv7, ArchitectureFeatures.THM_ISAv5, ArchitectureFeatures.E, ArchitectureFeatures.J, ArchitectureFeatures.VFPv3_D16, ArchitectureFeatures.N, ArchitectureFeatures.Z, ArchitectureFeatures.V);
	}

	@Override
	public String toString() {
		return Messages.ARMV7AV.getEnglishValue();
	}

}
