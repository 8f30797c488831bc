/*
 * Fixed ARMv6KZ feature set and name, which the base classes use for equality, hashing and
 * compatibility.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv6KZ architecture.
 * 
 */
public class ArchitectureARMv6KZ extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv6KZ architecture.
	 * 
	 */
	ArchitectureARMv6KZ()
	{
		// Differs from ARMv6K only by Z, one of the significant features that isCompatibleWith
		// compares.
		super("/architecture/arm/armv6kz", Messages.ARMV6KZ, ArchitectureFeatures.ARM_ISAv6, ArchitectureFeatures.THM_ISAv4, ArchitectureFeatures.N, ArchitectureFeatures.J, ArchitectureFeatures.MPE, ArchitectureFeatures.Z, ArchitectureFeatures.E);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Returns the same text that getName reports.
		return Messages.ARMV6KZ.getEnglishValue();
	}
}
