/*
 * Describes ARMv8 with AArch64, ARM, Thumb and extension features. Over its list, getARMIsa gives
 * 7, getThumbIsa gives 4, and getVFPVersion gives 3 because VFPv3_D16 is mapped to 3.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Architecture model for ARMv8
 */
public class ArchitectureARMv8 extends AbstractARMArchitecture {

	/**
	 * Package-private, so only code in this package can create it.
	 */
	ArchitectureARMv8() {
		super("/architecture/arm/armv8", Messages.ARMV8, ArchitectureFeatures.AARCH64_ISAv8, ArchitectureFeatures.ARM_ISAv7, ArchitectureFeatures.THM_ISAv4, ArchitectureFeatures.E, ArchitectureFeatures.J, ArchitectureFeatures.VFPv3_D16, ArchitectureFeatures.N, ArchitectureFeatures.Z);
	}

	@Override
	public String toString() {
		return Messages.ARMV8.getEnglishValue();
	}

}
