package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv6 architecture.
 * 
 */
public class ArchitectureARMv6 extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv6 architecture.
	 * 
	 */
	ArchitectureARMv6()
	{
		// This declares N, J and E together with ARM_ISAv6, but keeps the same Thumb feature as
		// ARMv4T.
		super("/architecture/arm/armv6", Messages.ARMV6, ArchitectureFeatures.ARM_ISAv6, ArchitectureFeatures.THM_ISAv4, ArchitectureFeatures.N, ArchitectureFeatures.J, ArchitectureFeatures.E);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV6.getEnglishValue();
	}
}
