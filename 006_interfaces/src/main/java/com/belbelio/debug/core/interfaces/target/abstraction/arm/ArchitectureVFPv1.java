/*
 * Describes VFPv1 with the single VFPv1 feature; VFPArchitectures holds one shared instance.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

/**
 * Architecture model for VFPv1
 */
public class ArchitectureVFPv1 extends AbstractARMArchitecture {

	ArchitectureVFPv1() {
		super("/architecture/arm/vfpv1", ArchitectureFeatures.VFPv1);
	}

	@Override
	public String toString() {
		return "VFPv1";
	}

}
