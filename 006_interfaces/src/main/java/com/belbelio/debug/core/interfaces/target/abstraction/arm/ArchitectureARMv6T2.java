package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv6T2 architecture.
 * 
 */
public class ArchitectureARMv6T2 extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv6T2 architecture.
	 * 
	 */
	ArchitectureARMv6T2()
	{
		// This uses the later Thumb feature THM_ISAv5 and declares N and E, but not J.
		super("/architecture/arm/armv6t2", Messages.ARMV6T2, ArchitectureFeatures.ARM_ISAv6, ArchitectureFeatures.THM_ISAv5, ArchitectureFeatures.N, ArchitectureFeatures.E);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV6T2.getEnglishValue();
	}
}
