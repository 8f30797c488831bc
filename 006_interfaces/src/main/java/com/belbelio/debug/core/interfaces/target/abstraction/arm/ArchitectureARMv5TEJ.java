package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv5TEJ architecture.
 * 
 */
public class ArchitectureARMv5TEJ extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv5TEJ architecture.
	 * 
	 */
	ArchitectureARMv5TEJ()
	{
		// This adds J to the ARMv5TE features, and J is one of the significant features compared
		// by isCompatibleWith.
		super("/architecture/arm/armv5tej", Messages.ARMV5TEJ, ArchitectureFeatures.ARM_ISAv5, ArchitectureFeatures.THM_ISAv4, ArchitectureFeatures.E, ArchitectureFeatures.J);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV5TEJ.getEnglishValue();
	}
}
