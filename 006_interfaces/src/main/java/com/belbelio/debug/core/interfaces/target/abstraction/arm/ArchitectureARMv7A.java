/*
 * ARMv7A feature set and name; subclasses reusing this constructor compare equal to it, because
 * equality checks only features and name.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv7A architecture.
 * 
 */
public class ArchitectureARMv7A extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv7A architecture.
	 * 
	 */
	ArchitectureARMv7A()
	{
		// This id is used only when the name is null; otherwise getTaxonomyId builds one from the
		// name.
		super("/architecture/arm/armv7a", Messages.ARMV7A, ArchitectureFeatures.ARM_ISAv7, ArchitectureFeatures.THM_ISAv5, ArchitectureFeatures.E, ArchitectureFeatures.J, ArchitectureFeatures.VFPv3_D16, ArchitectureFeatures.N, ArchitectureFeatures.Z);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV7A.getEnglishValue();
	}

}
