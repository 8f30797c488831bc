/*
 * Describes VFPv2 with the single VFPv2 feature; VFPArchitectures holds one shared instance.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

/**
 * Architecture model for VFPv2
 */
public class ArchitectureVFPv2 extends AbstractARMArchitecture {

	ArchitectureVFPv2() {
		super("/architecture/arm/vfpv2", ArchitectureFeatures.VFPv2);
	}

	@Override
	public String toString() {
		return "VFPv2";
	}
}
