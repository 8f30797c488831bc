package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.Messages;

/**
 * Represents the ARMv4 architecture.
 * 
 */
public class ArchitectureARMv4 extends AbstractARMArchitecture
{
	/**
	 * Sets up the standard ARMv4 architecture.
	 * 
	 */
	ArchitectureARMv4()
	{
		// The constructor is package-private. Only the ARM ISA feature is declared, with no Thumb
		// feature.
		super("/architecture/arm/armv4", Messages.ARMV4, ArchitectureFeatures.ARM_ISAv4);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// This is the same text that getName returns.
		return Messages.ARMV4.getEnglishValue();
	}
}
