/*
 * Describes VFPv3 with the single VFPv3 feature, for which getVFPVersion gives 3.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

/**
 * Architecture model for VFPv3
 */
public class ArchitectureVFPv3 extends AbstractARMArchitecture {

	ArchitectureVFPv3() {
		super("/architecture/arm/vfpv3", ArchitectureFeatures.VFPv3);
	}

	@Override
	public String toString() {
		return "VFPv3";
	}

}
