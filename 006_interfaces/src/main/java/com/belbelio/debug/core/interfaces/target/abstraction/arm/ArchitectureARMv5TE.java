package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv5TE architecture.
 * 
 */
public class ArchitectureARMv5TE extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv5TE architecture.
	 * 
	 */
	ArchitectureARMv5TE()
	{
		// This adds E to the ARMv5T features, and E is one of the significant features compared
		// for compatibility.
		super("/architecture/arm/armv5te", Messages.ARMV5TE, ArchitectureFeatures.ARM_ISAv5, ArchitectureFeatures.THM_ISAv4, ArchitectureFeatures.E);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV5TE.getEnglishValue();
	}
}
