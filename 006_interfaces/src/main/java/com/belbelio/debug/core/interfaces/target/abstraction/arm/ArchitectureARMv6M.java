package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv6M architecture.
 * 
 */
public class ArchitectureARMv6M extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv6M architecture.
	 * 
	 */
	ArchitectureARMv6M()
	{
		// Only ARM and Thumb ISA features are declared here, with none of N, J, E, MPE or Z,
		// unlike ARMv6.
		super("/architecture/arm/armv6m", Messages.ARMV6M, ArchitectureFeatures.ARM_ISAv6, ArchitectureFeatures.THM_ISAv5);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV6M.getEnglishValue();
	}
}
