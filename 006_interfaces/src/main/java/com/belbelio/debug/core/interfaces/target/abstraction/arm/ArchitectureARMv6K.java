/*
 * Fixed ARMv6K feature set and name, which the base classes use for equality, hashing,
 * compatibility and the taxonomy id.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv6K architecture.
 * 
 */
public class ArchitectureARMv6K extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv6K architecture.
	 * 
	 */
	ArchitectureARMv6K()
	{
		// Adds MPE to the ARMv6 features, and MPE is a significant feature, so compatibility
		// checks tell the two apart.
		super("/architecture/arm/armv6k", Messages.ARMV6K, ArchitectureFeatures.ARM_ISAv6, ArchitectureFeatures.THM_ISAv4, ArchitectureFeatures.N, ArchitectureFeatures.J, ArchitectureFeatures.MPE, ArchitectureFeatures.E);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return Messages.ARMV6K.getEnglishValue();
	}
}
