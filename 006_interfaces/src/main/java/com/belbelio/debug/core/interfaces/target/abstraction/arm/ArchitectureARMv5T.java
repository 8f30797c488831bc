package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv5T architecture.
 * 
 */
public class ArchitectureARMv5T extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv5T architecture.
	 * 
	 */
	ArchitectureARMv5T()
	{
		// This uses the same Thumb feature as ARMv4T; only the ARM ISA version differs.
		super("/architecture/arm/armv5t", Messages.ARMV5T, ArchitectureFeatures.ARM_ISAv5, ArchitectureFeatures.THM_ISAv4);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV5T.getEnglishValue();
	}
}
