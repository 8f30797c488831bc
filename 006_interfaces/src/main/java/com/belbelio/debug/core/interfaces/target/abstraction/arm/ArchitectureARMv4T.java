package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv4T architecture.
 * 
 */
public class ArchitectureARMv4T extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv4T architecture.
	 * 
	 */
	ArchitectureARMv4T()
	{
		// The taxonomy id passed here is stored, but getTaxonomyId derives the id from the name
		// instead.
		super("/architecture/arm/armv4t", Messages.ARMV4T, ArchitectureFeatures.ARM_ISAv4, ArchitectureFeatures.THM_ISAv4);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV4T.getEnglishValue();
	}
}
